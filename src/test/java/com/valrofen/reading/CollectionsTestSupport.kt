/*
 * Shared helpers for the UI tests. They are top-level functions and AppRobot extensions that build
 * on its click, wait and node search.
 */
package com.valrofen.reading

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valrofen.reading.Dal.MainViewModel

/** Starts the app, accepts the privacy policy if asked, and logs in with [phone] through the login screen. */
fun startLoggedIn(phone: String): AppRobot = startApp().apply {
    // 不同意 appears only with the privacy prompt. exact is needed because 不同意 also contains 同意.
    if (hasText("不同意")) click("同意", exact = true)
    loginBySms(phone)
}

/** The signed-in user's own request to the stand-in server (to set up or read back what is stored). */
fun userCall(method: String, path: String, body: String? = null) =
    serverCall(method, path, MainViewModel.shared.userFormalSignature!!, body)

/** Draws the window (needs native graphics): under Robolectric nothing draws on its own, and a lazy list's later items wait for a drawn frame. */
fun AppRobot.draw(): Bitmap {
    val view = activity.window.decorView
    // The bitmap takes the decor view's current size; Bitmap.createBitmap throws if either
    // dimension is zero.
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/**
 * Draws on every poll, so a lazy list gets the drawn frames its later items wait for.
 */
fun AppRobot.waitDrawn(text: String) = waitUntil("\"$text\"") { draw(); hasText(text) }

/** Opens an entry of 我的 by its label. */
fun AppRobot.openMine(label: String) {
    click("我的", exact = true)
    awaitText(label)
    click(label)
}

/** Taps the last element described exactly as [description] (the top-most screen's). */
fun AppRobot.clickExactly(description: String) {
    // Unlike clickDescription, the description must be exactly this single string. last throws if
    // nothing matches, and the !! throws if no ancestor is clickable.
    var node: SemanticsNode? = nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(description) }
    while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node.config[SemanticsActions.OnClick].action?.invoke()
    idle()
}

