package com.valrofen.reading.View.AD

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.valrofen.reading.Manager.ADManager

/**
 * Reusable native express ad view
 * Place this composable wherever you want to show the native express ad
 */
@Composable
fun NativeExpressAdView(
    modifier: Modifier = Modifier,
) {
    val adManager = ADManager.shared
    
    // Keyed on Unit, so this runs once per entry into composition, and onDispose fires when the ad
    // leaves the screen. The next appearance then gets a fresh ad.
    DisposableEffect(Unit) {
        onDispose {
            // Refresh ad when view disappears
            adManager.refreshNativeExpressAd()
        }
    }
    
    // Render Android View
    if (adManager.isNativeExpressADReady) {
        // The factory runs once per AndroidView instance. A later change to cachedAdView is not
        // reattached while this view stays composed.
        AndroidView(
            factory = { context ->
                FrameLayout(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    
                    // Attach the cached ad view and render it if available
                    removeAllViews()
                    addView(adManager.cachedAdView)
                    // Rendering happens only after the ad view is attached to the container.
                    adManager.cachedAdView?.render()
                }
            },
            modifier = modifier.fillMaxWidth()
        )
    }
}
