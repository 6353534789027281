/*
 * Starts the GDT ad SDK and keeps one preloaded native express ad view ready on the shared
 * instance. init must run first: it gives the SDK the context, then starts it asynchronously and
 * sets isGDTReady only when the start succeeds. refreshNativeExpressAd clears the ready flag,
 * destroys the previous cached view and requests a new ad, and its onADLoaded callback later
 * stores the new view and raises isNativeExpressADReady. Callers read both flags and cachedAdView
 * to decide whether to show an ad.
 */
package com.valrofen.reading.Manager

import android.content.Context
import android.util.Log
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError

/**
 * 广告管理器(单例)
 * 初始化广点通+预加载广告
 */
class ADManager {

    companion object {
        val shared = ADManager()
    }

    private lateinit var appContext: Context
    private var nativeExpressAD: NativeExpressAD? = null
    //广点通sdk是否就绪
    var isGDTReady = false

    //广告是否预加载好
    var isNativeExpressADReady = false
    //缓存的广告View
    var cachedAdView: NativeExpressADView? = null

    fun init(context: Context) {
        GDTAdSdk.initWithoutStart(context, "YOUR_GDT_APP_ID")
        appContext = context

        GDTAdSdk.start(object : GDTAdSdk.OnStartListener {
            override fun onStartSuccess() {
                Log.d("GDT", "SDK启动成功")
                isGDTReady = true
            }
            override fun onStartFailed(e: Exception) {
                Log.e("GDT", "SDK启动失败", e)
            }
        })
    }

    /**
     * 刷新广告
     */
    fun refreshNativeExpressAd() {
        isNativeExpressADReady = false

        // Returns early if init has not run or the SDK start has not succeeded yet, so
        // isNativeExpressADReady stays false and no request is made.
        if (!isGDTReady || !::appContext.isInitialized) return

        // Releases the view from the previous load before asking for a replacement.
        cachedAdView?.destroy()
        val adSize = ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT)

        nativeExpressAD = NativeExpressAD(
            appContext,
            adSize,
            "YOUR_GDT_PLACEMENT_ID",
            object : NativeExpressAD.NativeExpressADListener {
                override fun onNoAD(error: AdError?) {
                    Log.w("GDT", "广告加载失败: ${error?.errorMsg}")
                }
                override fun onADLoaded(adList: MutableList<NativeExpressADView>?) {
                    Log.d("GDT", "广告加载成功")
                    // Only the first view is kept; a null or empty list leaves the ready flag
                    // false.
                    adList?.firstOrNull()?.let {
                        cachedAdView = it
                        isNativeExpressADReady = true
                    }
                }
                override fun onRenderSuccess(adView: NativeExpressADView?) {}
                override fun onADExposure(adView: NativeExpressADView?) {}
                override fun onADClicked(adView: NativeExpressADView?) {}
                override fun onADClosed(adView: NativeExpressADView?) {}
                override fun onRenderFail(adView: NativeExpressADView?) {}
                override fun onADLeftApplication(adView: NativeExpressADView?) {}
            }
        ).apply {
            // Asks for exactly one ad, matching the single cached view.
            loadAD(1, null)
        }
    }
}
