package com.valrofen.reading

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valrofen.reading.Dal.MainViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Starts the app, accepts the privacy policy if asked, and logs in with [phone] through the login screen. */
fun startLoggedIn(phone: String): AppRobot = AppRobot.start().apply {
    if (hasText("不同意")) click("同意", exact = true)
    click("我的", exact = true)
    waitForText("验证并登录")
    type(0, phone)
    click("验证并登录")
    waitUntil("SMS code") { AppRobot.server.smsCode(phone) != null && hasText("请输入验证码") }
    type(1, AppRobot.server.smsCode(phone)!!)
    click("登录", exact = true)
    waitUntil("login") { MainViewModel.shared.userFormalSignature != null && !hasText("请输入验证码") }
}

/** The signed-in user's own request to the stand-in server (to set up or read back what is stored). */
fun serverCall(method: String, path: String, body: String? = null): String = OkHttpClient().newCall(
    Request.Builder().url(AppRobot.server.baseUrl + path)
        .method(method, body?.toRequestBody("application/json".toMediaType()))
        .header("Authorization", "Bearer ${MainViewModel.shared.userFormalSignature}").build()
).execute().use { it.body!!.string() }

/** Draws the window (needs native graphics): under Robolectric nothing draws on its own, and a lazy list's later items wait for a drawn frame. */
fun AppRobot.draw(): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

fun AppRobot.waitDrawn(text: String) = waitUntil("\"$text\"") { draw(); hasText(text) }

/** Opens an entry of 我的 by its label. */
fun AppRobot.openMine(label: String) {
    click("我的", exact = true)
    waitForText(label)
    click(label)
}

/** Taps the last element described exactly as [description] (the top-most screen's). */
fun AppRobot.clickExactly(description: String) {
    var node: SemanticsNode? = nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(description) }
    while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node.config[SemanticsActions.OnClick].action?.invoke()
    idle()
}

/** Taps the button holding [text] in an open dialog (dialogs have windows of their own). */
fun AppRobot.clickInDialog(text: String) {
    val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<android.view.View>
    val nodes = mutableListOf<SemanticsNode>()
    fun walkNode(n: SemanticsNode) { nodes.add(n); n.children.forEach(::walkNode) }
    fun walk(v: android.view.View) {
        if (v is androidx.compose.ui.platform.ViewRootForTest) walkNode(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    views.filter { it !== activity.window.decorView }.forEach(::walk)
    var node: SemanticsNode? = nodes.last { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
    while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node.config[SemanticsActions.OnClick].action?.invoke()
    idle()
}
