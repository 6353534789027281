/*
 * Keeps two Compose int states equal to the current screen width and height in dp.
 */
package com.valrofen.reading.View.MyPage

import android.content.ComponentCallbacks
import android.content.res.Configuration
import androidx.compose.runtime.MutableIntState

internal class ScreenSizeListener(
    private val screenWidth: MutableIntState,
    private val screenHeight: MutableIntState
) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Both values are overwritten on every configuration change, so composables that read them
        // recompose with the new size.
        screenWidth.intValue = newConfig.screenWidthDp
        screenHeight.intValue = newConfig.screenHeightDp
    }
    override fun onLowMemory() {}
}
