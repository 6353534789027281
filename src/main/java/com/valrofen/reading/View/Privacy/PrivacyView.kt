/*
 * Shows a modal privacy-consent card centred over a dimmed full-screen backdrop. The card stacks a
 * title, the policy text loaded from an HTML asset, a reject link and a confirm button. Rejecting
 * finishes the hosting Activity when the context is one. Confirming records consent under
 * PrivacyConfirm.PRIVACY_CONFIRM in the device manager's finishedArticleUserGuides map and then
 * clears isShowPrivacyView on MainViewModel.shared.
 */
package com.valrofen.reading.View.Privacy

import android.app.Activity
import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Manager.DeviceManager

@Composable
fun PrivacyView(modifier: Modifier = Modifier) {
    val context = LocalContext.current

    Box(
        // Swallow taps so they don't reach the content behind the overlay
        modifier = modifier
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
            .background(Color.Gray.copy(alpha = 0.7f))
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(Color.White, shape = RoundedCornerShape(10.dp))
                .width(300.dp)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The column uses spacedBy(0.dp), so this 5dp bottom padding on the title is the only
            // gap between children.
            titleView(Modifier.padding(bottom = 5.dp))
            contentView()
            rejectView(context)
            confirmView()
        }
    }
}

@Composable
private fun titleView(modifier: Modifier = Modifier) {
    Text(
        modifier = modifier,
        text = "隐私政策",
        style = MaterialTheme.typography.titleLarge
    )
}

@Composable
private fun contentView(modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier
            .fillMaxWidth()
            .height(260.dp)
            .border(1.dp, Color.LightGray),
        factory = { context ->
            TextView(context).apply {
                // This runs inside factory, so the asset is read once when the TextView is created
                // rather than on every recomposition. If the asset is missing, AssetManager.open
                // throws. COMPACT mode separates block elements with single line breaks.
                text = HtmlCompat.fromHtml(readAssetFile(context, "privacy_policy.html"), HtmlCompat.FROM_HTML_MODE_COMPACT)

                // Without a movement method the TextView would clip text that overflows the fixed
                // 260dp height instead of letting the user scroll it.
                movementMethod = ScrollingMovementMethod()
            }
        }
    )
}

@Composable
private fun rejectView(context: Context, modifier: Modifier = Modifier) {
    TextButton(
        onClick = remember(context) { {
            // as? yields null when the context is not an Activity, such as a ContextWrapper, and
            // the tap then does nothing.
            val activity = context as? Activity
            activity?.finish()
        }},
        modifier = modifier,
        contentPadding = PaddingValues(1.dp)
    ) {
        Text(
            text = "不同意 并退出App",
            color = Color.LightGray,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun confirmView(modifier: Modifier = Modifier) {
    val deviceManager = DeviceManager.shared
    Button(
        onClick = remember(deviceManager) { {
            // The current map is copied so entries already recorded for other guides survive. The
            // whole map is then assigned back through the property setter, rather than changing an
            // entry in place.
            val finishedArticleUserGuides: MutableMap<String, Boolean> = deviceManager.userDefaultManager.finishedArticleUserGuides.toMutableMap()
            finishedArticleUserGuides[PrivacyConfirm.PRIVACY_CONFIRM] = true
            deviceManager.userDefaultManager.finishedArticleUserGuides = finishedArticleUserGuides
            // The flag is cleared only after the consent entry has been written.
            MainViewModel.shared.isShowPrivacyView = false
        }},
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Red,
            contentColor = Color.White
        )
    ) {
        Text(text = "同意")
    }
}

@Preview(showBackground = true)
@Composable
fun PrivacyViewPreview() {
    // This sets a global flag on the shared DeviceManager as a side effect of composing the
    // preview.
    DeviceManager.shared.isPreview = true
    PrivacyView()
}

fun readAssetFile(context: Context, fileName: String): String {
    // use closes the reader, and the asset stream under it, even if readText throws. The whole
    // file is returned as one string, decoded as UTF-8 by default.
    return context.assets.open(fileName).bufferedReader().use { it.readText() }
}
