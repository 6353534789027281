/*
 * Shared helpers for the Robolectric UI tests. Apps are started through startApp, which records
 * every robot so that closeStartedApps can tear them down after each test. Other helpers reach a
 * logged-out or SMS-logged-in state and force Compose layout so that waits see lazy content. Some
 * act on semantics nodes, including those in windows opened above the activity, such as the
 * selection menu and dialogs. serverCall and weChatAnswer produce stored server data and the
 * WeChat SDK's reply without going through the UI.
 */
package com.valrofen.reading

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Manager.WeChatManager
import com.valrofen.reading.WordSteps.editable
import java.net.HttpURLConnection
import java.net.URI
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Steps shared by the account, feed and my-page tests. */

val main: MainViewModel get() = MainViewModel.shared

/**
 * Every robot started in the current test, in start order. closeStartedApps empties it.
 */
private val started = mutableListOf<AppRobot>()

/** AppRobot.start, remembered for [closeStartedApps]. */
fun startApp(): AppRobot = AppRobot.start().also(started::add)

/**
 * Takes the started activities' windows away, which ends their compositions. Robolectric leaves
 * them running, and in the next test they would go on reacting to the shared models (fetching
 * twice, for one).
 */
fun closeStartedApps() {
    started.forEach {
        // removeViewImmediate detaches the decor view synchronously, which disposes the activity's
        // compositions.
        it.activity.windowManager.removeViewImmediate(it.activity.window.decorView)
        // Lets Compose send the state changes of the disposal before Robolectric resets the looper.
        it.idle()
    }
    // Cleared so that the next test doesn't try to remove windows that are already gone.
    started.clear()
}

/** Starts the app with no formal user: a login left by an earlier test method is dropped. */
fun startLoggedOut(): AppRobot {
    val robot = startApp()
    // userSignature is read under runCatching because the wait treats a throwing read as not ready
    // yet.
    robot.await("a signature") { main.isReady && runCatching { main.userSignature }.isSuccess }
    if (main.isLoggedIn) {
        // Once the formal signature is deleted, the app must take a new temporary one, which is
        // awaited below.
        main.deleteUserFormalSignature()
        robot.await("a temporary signature") { runCatching { main.userSignature }.isSuccess }
    }
    // Hides a login view that may still be up from the earlier state.
    main.isShowLoginView = false
    return robot
}

/**
 * Runs Compose's pending measure and layout. After a recomposition Compose only invalidates the
 * view and lays out while drawing, which Robolectric never does, so lazy lists would stay empty.
 */
fun AppRobot.layout() = roots().forEach { it.measureAndLayoutForTest() }

/** waitUntil with the screen laid out before each check. */
fun AppRobot.await(what: String, condition: () -> Boolean) = waitUntil(what) { layout(); condition() }

fun AppRobot.awaitText(text: String) = await("\"$text\"") { hasText(text) }

/** Runs [steps] before the app takes any server answer (as taps in quick succession do), then lets the answers in. */
fun AppRobot.beforeAnswers(vararg steps: () -> Unit) {
    steps.forEach { it() }
    // Twenty rounds of 25 ms, about half a second in all. Each round ends with idle, so the
    // answers that arrived meanwhile are processed.
    repeat(20) { Thread.sleep(25); idle() }
}

/** Presses the system back button (the topmost BackHandler takes it). */
fun AppRobot.back() {
    (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
    // The idle lets the back handler's state changes recompose before the caller checks the
    // screen.
    idle()
}

/** Logs in through LoginView with the code the server sent to [phone]; returns the formal signature. */
fun AppRobot.loginBySms(phone: String): String {
    click("我的", exact = true)
    awaitText("登录后，体验完整功能")
    // Field 0 is the phone number; field 1, typed below, takes the code.
    type(0, phone)
    click("验证并登录")
    // 重新发送 shows once the code was requested, so the server's smsCode for the phone is available.
    awaitText("重新发送")
    type(1, AppRobot.server.smsCode(phone)!!)
    click("登录", exact = true)
    await("the formal login") { main.isLoggedIn }
    // isLoggedIn is true at this point, so userSignature is now the formal signature.
    return main.userSignature
}

/** Taps the star of the article card whose text holds [title]. */
fun AppRobot.tapStarOf(title: String) {
    // Starts at the last node whose own text equals title. The loop below climbs its parents until
    // one's subtree holds a node described 文章收藏; that ancestor is the card.
    var card: SemanticsNode? = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }
    fun star(n: SemanticsNode): SemanticsNode? =
        if (n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("文章收藏") == true) n
        else n.children.firstNotNullOfOrNull(::star)
    while (card != null && star(card) == null) card = card.parent
    var node = card?.let(::star) ?: error("no star beside \"$title\"")
    // The star node itself may carry no click action, so this climbs to its nearest ancestor that
    // has one.
    while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Compose roots of every window: the activity's and those opened over it (pop-ups, dialogs), oldest first. */
fun windowRoots(): List<ViewRootForTest> {
    // WindowManagerGlobal is hidden API. Its mViews field, read here by reflection, lists each
    // window's root view in the order the windows were added.
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).flatMap(AppRobot::rootsUnder)
}

/** The clickable element that holds [text] in the window opened last, if there is one. */
private fun lastWindowButton(text: String): SemanticsNode? {
    fun clickable(n: SemanticsNode?): SemanticsNode? =
        if (n == null || n.config.getOrNull(SemanticsActions.OnClick) != null) n else clickable(n.parent)
    fun find(n: SemanticsNode): SemanticsNode? =
        if (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }) clickable(n)
        else n.children.firstNotNullOfOrNull(::find)
    // Searches the unmerged tree, so a text inside a button's child is still found. The result is
    // null when there is no window.
    return windowRoots().lastOrNull()?.let { find(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** Taps [text] in the window opened last, e.g. a dialog (AppRobot reads the activity's window only). */
fun AppRobot.clickInDialog(text: String) {
    val node = lastWindowButton(text) ?: error("no button \"$text\" in the dialog")
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Opens the article [titleCn] from the home tab and clicks through the first-time guide. */
fun AppRobot.openArticle(titleCn: String) {
    click("主页", exact = true)
    awaitText(titleCn)
    click(titleCn)
    // Waits until editable finds a paragraph node, showing that the article's text is composed.
    await("the article's text") { editable("") != null }
    clickThroughGuide()
}

/** Clicks through the reader's first-time guide, if it shows. */
fun AppRobot.clickThroughGuide() {
    // Taps 下一步 until only 开始阅读 is left, then taps that. Ends at once when the guide doesn't show.
    while (hasText("下一步") || hasText("开始阅读")) click(if (hasText("下一步")) "下一步" else "开始阅读")
}

/**
 * Selects [text] in the paragraph of the open article that holds it, as a long press and the
 * selection handles would, and taps [item] in the menu that pops up over the selection.
 */
fun AppRobot.selectAndChoose(text: String, item: String) {
    // Scrolls the article down until the paragraph is composed.
    await("\"$text\" in the article") {
        // false.also scrolls 300 px and still yields false, so each failed check moves the article
        // and tries again. The scroll goes to the first ancestor of a paragraph that can scroll.
        editable(text) != null || false.also {
            generateSequence(editable("")!!) { it.parent }
                .first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f)
        }
    }
    val paragraph = editable(text)!!
    // Selection starts at the first occurrence of text in the paragraph's editable text.
    val start = paragraph.config[SemanticsProperties.EditableText].text.indexOf(text)
    // The third argument true makes the indices relative to the original text.
    paragraph.config[SemanticsActions.SetSelection].action!!.invoke(start, start + text.length, true)
    // The menu sits in its own pop-up window, so every window root is laid out, not only the
    // activity's.
    waitUntil("\"$item\" in the selection menu") { windowRoots().forEach { it.measureAndLayoutForTest() }; lastWindowButton(item) != null }
    clickInDialog(item)
}

/** The intent WeChat sends back after an authorization request, built by the SDK's own channel. */
fun weChatAnswer(errCode: Int, code: String?): Intent {
    val bundle = Bundle()
    // A SendAuth response with the given code and error is written into the bundle in the SDK's
    // format.
    SendAuth.Resp().apply { this.errCode = errCode; this.code = code; state = "wechat_sdk_login" }.toBundle(bundle)
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
    val app = RuntimeEnvironment.getApplication()
    MMessageActV2.send(app, MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        content = "weixin://sendresp?appid=${WeChatManager.shared.appID}"
        this.bundle = bundle
    })
    // Robolectric records the activity that send started instead of running it, and the shadow
    // application hands back that intent.
    return shadowOf(app).nextStartedActivity
}

/** Calls the server as the user behind [token] would (for setting up stored data). */
fun serverCall(method: String, path: String, token: String, body: String? = null): String {
    val c = URI(AppRobot.server.baseUrl + path).toURL().openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("Authorization", "Bearer $token")
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    // Any answer other than 200 fails with the method, path and status code.
    check(c.responseCode == 200) { "$method $path: ${c.responseCode}" }
    // The response body is decoded as UTF-8.
    return c.inputStream.use { it.readBytes().decodeToString() }
}
