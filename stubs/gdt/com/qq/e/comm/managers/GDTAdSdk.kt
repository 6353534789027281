// Stand-in for the Tencent GDT ad SDK, which no registry here serves: only the members the app
// calls. Ads are not rebuilt; it starts once initialised and delivers one plain view.
package com.qq.e.comm.managers

import android.content.Context

object GDTAdSdk {
    private var appId: String? = null

    fun initWithoutStart(context: Context, appId: String) {
        this.appId = appId
    }

    fun start(listener: OnStartListener) {
        if (appId == null) listener.onStartFailed(IllegalStateException("initWithoutStart was not called"))
        else listener.onStartSuccess()
    }

    interface OnStartListener {
        fun onStartSuccess()
        fun onStartFailed(e: Exception)
    }
}
