/*
 * Steps for the word tests, mostly AppRobot extensions that read the Compose semantics tree to
 * find and press nodes, plus plain HTTP calls that act on the server as the current user. The
 * dictionary from the content file supplies both each card's right answer and the set of strings
 * counted as options. call and user() take MainViewModel's signature, so they work only once the
 * app holds one.
 */
package com.valrofen.reading

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import com.valrofen.reading.Dal.MainViewModel
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import stubs.server.Content

/** Steps shared by the word tests (quizzes, review, word book). */
object WordSteps {
    val dictionary = Content.load(File("stubs/server/content.json"))
    /**
     * First senses of all dictionary words; currentOptions keeps only node texts in this set,
     * which drops buttons and other labels.
     */
    private val quizOptions = dictionary.words.map { it.senses.first() }.toSet()

    /** The right option of a quiz on [word]. */
    fun sense(word: String) = dictionary.entry(word)!!.senses.first()

    /** MainActivity after the cover, waiting longer than [AppRobot.start] (the machine may be busy). */
    fun startApp(): AppRobot = AppRobot.start(60000)

    /**
     * Throws when the server holds no data for the current signature.
     */
    fun user() = AppRobot.server.userData(MainViewModel.shared.userSignature)!!

    fun AppRobot.acceptPrivacy() {
        if (MainViewModel.shared.isShowPrivacyView) click("同意", exact = true)
    }

    /** Accepts the privacy policy if asked and opens tab 生词, logging in first unless logged in already. */
    fun AppRobot.logInToWordBook(phone: String) {
        acceptPrivacy()
        click("生词", exact = true)
        // Already logged in: the tab is open and nothing more is needed.
        if (MainViewModel.shared.isLoggedIn) return
        waitForText("验证并登录")
        type(0, phone)
        click("验证并登录")
        waitUntil("the SMS code") { AppRobot.server.smsCode(phone) != null && hasText("请输入验证码") }
        type(1, AppRobot.server.smsCode(phone)!!)
        click("登录", exact = true)
        waitUntil("login") { MainViewModel.shared.isLoggedIn && !MainViewModel.shared.isShowLoginView }
        // The tab is tapped again after login to land on the word book.
        click("生词", exact = true)
    }

    /** Calls the server as the app's user, the way the app's own requests do. */
    fun call(method: String, path: String, body: String? = null) {
        // A fresh client per call; any non-2xx status fails check with method, path and code, and
        // use closes the response.
        OkHttpClient().newCall(
            Request.Builder().url(AppRobot.server.baseUrl + path)
                .method(method, body?.toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer ${MainViewModel.shared.userSignature}").build()
        ).execute().use { check(it.isSuccessful) { "$method $path: ${it.code}" } }
    }

    fun collectWord(word: String) = call("POST", "api/user/v1/user/word/collect/save", """{"word":"$word","article_id":0,"paragraph_index":0}""")

    /** Options of the card that takes an answer now (the cards behind it are disabled). */
    fun AppRobot.currentOptions(): List<String> = nodes().filter {
        // Kept: nodes without Disabled that can be clicked; an empty list means no card takes
        // input yet.
        it.config.getOrNull(SemanticsProperties.Disabled) == null && it.config.getOrNull(SemanticsActions.OnClick) != null
    }.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }.filter { it in quizOptions }

    /** Answers the current card with [option]. */
    fun AppRobot.answer(option: String) {
        // single throws unless exactly one enabled, clickable node shows the text; OnClick is
        // invoked directly, with no touch event.
        nodes().single {
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == option &&
                it.config.getOrNull(SemanticsProperties.Disabled) == null && it.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun AppRobot.editable(text: String): SemanticsNode? =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(text) == true }

    /** [AppRobot.waitUntil], drawing a frame each time round, for lists whose items come with a drawn frame. */
    fun AppRobot.waitDrawn(what: String, condition: () -> Boolean) = waitUntil(what, 60000) { draw(); condition() }

    /** Opens an article from its card by the Chinese [title] and scrolls to its paragraph [index], which holds [text]. */
    fun AppRobot.openArticle(title: String, index: Int, text: String) {
        openArticle(title)
        scrollArticleTo(index)
        waitUntil("paragraph") { draw(); editable(text) != null }
    }

    /** Scrolls the article so that paragraph [index] is at the top (item 0 is the header). */
    fun AppRobot.scrollArticleTo(index: Int) {
        // Takes the last scrollable node; index + 1 skips the header, so paragraph 0 is item 1.
        nodes().last { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config[SemanticsActions.ScrollToIndex].action?.invoke(index + 1)
        idle(300)
    }

    /** Taps the screen over [word] in the paragraph that holds [paragraph]. */
    fun AppRobot.tapWord(paragraph: String, word: String) {
        val node = editable(paragraph)!!
        // The action fills the list; first() throws if it added nothing.
        val layout = mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(it) }.first()
        // The + 1 takes the second character, inside the word: for "street" in "On my street",
        // indexOf gives 6 and the box is that of the t at 7.
        val box = layout.getBoundingBox(node.config[SemanticsProperties.EditableText].text.indexOf(word) + 1)
        // Window coordinates are the node's position plus the box centre, which is relative to the
        // node.
        val x = node.positionInWindow.x + box.center.x
        val y = node.positionInWindow.y + box.center.y
        // Down and up share down time t and event time t + 50, and are dispatched to the decor
        // view with an idle between them.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, it, x, y, 0))
            idle(60)
        }
    }
}
