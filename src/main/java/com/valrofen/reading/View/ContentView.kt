/*
 * Shows CoverView first and swaps to MainView after a 1.5 second delay, using the remembered
 * showMainView flag. Two effects report screen facts to the shared DeviceManager: the tablet type
 * once at start, and the orientation on every change. A process lifecycle observer calls
 * AppRefreshManager.refreshIfNeed each time the app comes to the foreground, and is removed when
 * ContentView leaves composition.
 */
package com.valrofen.reading.View

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.valrofen.reading.Manager.AppRefreshManager
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Manager.DeviceType
import kotlinx.coroutines.delay

@Composable
fun ContentView(modifier: Modifier = Modifier) {
    val configuration = LocalConfiguration.current
    val deviceManager = DeviceManager.shared

    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    var showMainView by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // This effect is keyed on Unit, so the check runs once per entry into composition. A
        // smallestScreenWidthDp of 600 or more marks a Pad, and this code never sets any other
        // type.
        if (configuration.smallestScreenWidthDp >= 600) {
            deviceManager.SetDeviceType(DeviceType.Pad)
        }
        // Keep the cover visible briefly before switching to the main view
        delay(1500)
        showMainView = true
    }
    // Keyed on isLandscape, so it runs on first composition and again after every orientation
    // flip.
    LaunchedEffect(isLandscape) {
        deviceManager.SetDeviceOrientation(isLandscape)
    }

    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ProcessLifecycleOwner sends ON_START when the app as a whole returns to the
                // foreground, not for each activity.
                Lifecycle.Event.ON_START -> {
                    AppRefreshManager.refreshIfNeed()
                }
                else -> {}
            }
        }
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    if (showMainView) {
        MainView(modifier = modifier)
    } else {
        CoverView(modifier = modifier)
    }
}
