// Stand-in for the Tencent GDT ad SDK's native express ad loader (see GDTAdSdk.kt): loadAD hands
// the listener plain views on the main thread.
package com.qq.e.ads.nativ

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.qq.e.comm.util.AdError

class NativeExpressAD(
    private val context: Context,
    private val adSize: ADSize,
    private val placementId: String,
    private val listener: NativeExpressADListener,
) {
    fun loadAD(count: Int, params: Any?) {
        // Never fails for a count of 1 or more and fetches nothing, unlike the real SDK, which
        // loads ads over the network.
        Handler(Looper.getMainLooper()).post {
            if (count < 1) listener.onNoAD(AdError(5004, "no ad requested"))
            else listener.onADLoaded(MutableList(count) { NativeExpressADView(context, listener) })
        }
    }

    interface NativeExpressADListener {
        fun onNoAD(error: AdError?)
        fun onADLoaded(adList: MutableList<NativeExpressADView>?)
        fun onRenderSuccess(adView: NativeExpressADView?)
        fun onADExposure(adView: NativeExpressADView?)
        fun onADClicked(adView: NativeExpressADView?)
        fun onADClosed(adView: NativeExpressADView?)
        fun onRenderFail(adView: NativeExpressADView?)
        fun onADLeftApplication(adView: NativeExpressADView?)
    }
}
