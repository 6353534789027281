/*
 * Serves as the cleanup result of a Compose DisposableEffect and detaches the screen-size listener
 * when the effect ends.
 */
package com.valrofen.reading.View.MyPage

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ScreenSizeListenerDisposable(
    private val context: Context,
    private val listener: ScreenSizeListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener must have been registered on the application context for this removal to
        // match.
        context.applicationContext.unregisterComponentCallbacks(listener)
    }
}
