// Stand-in for the Tencent GDT ad SDK's ad view (see GDTAdSdk.kt): a plain box with the word 广告.
package com.qq.e.ads.nativ

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class NativeExpressADView(context: Context, private val listener: NativeExpressAD.NativeExpressADListener) : FrameLayout(context) {
    fun render() {
        removeAllViews()
        addView(TextView(context).apply {
            text = "广告"
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            setBackgroundColor(Color.rgb(238, 238, 238))
            setPadding(0, 40, 0, 40)
        })
        // Always succeeds synchronously; the real view renders asynchronously and may report
        // onRenderFail.
        listener.onRenderSuccess(this)
    }

    fun destroy() {
        removeAllViews()
    }
}
