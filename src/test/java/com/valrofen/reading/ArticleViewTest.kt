package com.valrofen.reading

import android.content.ClipboardManager
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import com.valrofen.reading.Dal.Article.ArticleSettingModel
import com.valrofen.reading.Dal.ReadingTimeTracker
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.WordSteps.editable
import com.valrofen.reading.WordSteps.scrollArticleTo
import com.valrofen.reading.WordSteps.tapWord
import com.valrofen.reading.WordSteps.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Native graphics: real text measurement, so a tap lands on the word it aims at. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ArticleViewTest {
    private lateinit var robot: AppRobot

    @Before
    fun start() {
        // Clears the shared reader state, so no article is still open when the app starts.
        ShowArticleModel.shared.reset()
        robot = AppRobot.start()
        // The prompt is answered only when its button is on screen.
        if (robot.hasText("同意")) robot.click("同意", exact = true)
    }

    /** Compose lays out only when asked to draw, which nothing does here: lay out every window, then run. */
    private fun settle() {
        // Measuring before idling gives pending work a laid-out tree; measuring again afterwards
        // picks up layout changed by what ran.
        windowRoots().forEach { it.measureAndLayoutForTest() }
        robot.idle()
        windowRoots().forEach { it.measureAndLayoutForTest() }
    }

    /**
     * settle runs before every check, so each poll sees a freshly laid-out tree.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = robot.waitUntil(what) { settle(); condition() }

    private fun hasDescription(d: String) = robot.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(d) == true }

    private fun layoutOf(node: SemanticsNode): TextLayoutResult =
        mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(it) }.first()

    /** Scrolls the article so that its paragraph [index] is at the top. */
    private fun scrollTo(index: Int) {
        robot.scrollArticleTo(index)
        settle()
    }

    /**
     * Flattens a subtree in pre-order; it is used for pop-up windows, which nodes() does not
     * reach.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    @Test
    fun opensArticlesWithTitleParagraphsAndTranslations() {
        robot.openArticle("冰川为何在缩小")
        scrollTo(0)
        assertTrue(robot.editable("Glaciers are huge rivers of ice") != null)
        assertTrue(robot.hasText("冰川是沿着山体缓慢向下移动的巨大冰河"))
        robot.clickDescription("返回")
        waitFor("article closed") { robot.editable("Glaciers are huge") == null }
        robot.openArticle("黑胶唱片的回归")
        scrollTo(0)
        assertTrue(robot.editable("Twenty years ago, many people thought vinyl records were dead") != null)
        assertTrue(robot.hasText("二十年前，许多人认为黑胶唱片已经消亡了"))
        // The translation switch hides them.
        robot.clickDescription("显示翻译")
        assertFalse(robot.hasText("二十年前，许多人认为黑胶唱片已经消亡了"))
        // The second tap turns the translations back on.
        robot.clickDescription("显示翻译")
    }

    @Test
    fun reopensAtTheSavedParagraph() {
        robot.openArticle("学做饭的机器人")
        scrollTo(3)
        assertTrue(robot.editable("Engineers believe") != null)
        robot.clickDescription("返回")
        Thread.sleep(500) // the position is written in the background
        robot.openArticle("学做饭的机器人")
        waitFor("saved paragraph") { robot.editable("Engineers believe") != null }
        // The title being absent shows that the reader opened at the saved paragraph rather than
        // at the top.
        assertTrue(robot.editable("Robots That Learn to Cook") == null)
    }

    @Test
    fun fontSettingResizesTheText() {
        robot.openArticle("罗马道路为何经久耐用")
        scrollTo(0)
        // before is the font size taken from the paragraph's actual layout input, not from the
        // settings model.
        val before = layoutOf(robot.editable("At its height")!!).layoutInput.style.fontSize.value
        // The size slider of the settings menu, a pop-up window, two stops up and back.
        robot.clickDescription("阅读设置")
        fun slider() = windowRoots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        waitFor("the size slider") { slider() != null }
        val offset = ArticleSettingModel.shared.fontSizeOffset
        // SetProgress takes the slider value. Raising it by 2 must make the laid-out font size
        // grow by exactly 2, within 0.01.
        slider()!!.config[SemanticsActions.SetProgress].action!!.invoke(offset + 2f)
        settle()
        assertEquals(before + 2, layoutOf(robot.editable("At its height")!!).layoutInput.style.fontSize.value, 0.01f)
        // Puts the slider back to the original offset.
        slider()!!.config[SemanticsActions.SetProgress].action!!.invoke(offset.toFloat())
        // Back, pressed in the menu's window, closes it.
        val menu = (windowRoots().last() as View).rootView
        // The menu is taken as the last window root, and the back key goes to that window's top
        // view as a down and up pair, as a real press would.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { menu.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        settle()
        assertFalse(ArticleSettingModel.shared.isShowMenu)
        robot.clickDescription("返回")
    }

    @Test
    fun copyPutsTheSelectionOnTheClipboard() {
        robot.openArticle("街角的小图书馆")
        robot.selectAndChoose("a small wooden box", "Copy")
        val clipboard = robot.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("a small wooden box", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun finishReadingNeedsAMinuteThenCountsTheRead() {
        robot.openArticle("街角的小图书馆")
        scrollTo(4)
        robot.click("完成阅读")
        // With no reading time counted yet, the first tap shows the too-short notice and not the
        // completion message.
        assertTrue(robot.hasText("阅读时间太短了"))
        assertFalse(robot.hasText("本篇的阅读完成啦"))
        // Setting the tracker past 60 seconds meets the minute rule without waiting.
        ReadingTimeTracker.shared.readingTime = 61
        robot.click("完成阅读")
        robot.waitForText("本篇的阅读完成啦")
        // The read is recorded in the background, so the server's list is polled; 1001 is this
        // article's id.
        robot.waitUntil("read recorded") { user().readRecords == listOf(1001) }
        assertEquals(1, user().readCountByDay.values.sum())
        robot.click("我知道了")
        assertFalse(robot.hasText("本篇的阅读完成啦"))
    }

    @Test
    fun readingTimeIsCountedAndReportedEachFullMinute() {
        robot.loginBySms("13700000016")
        robot.openArticle("街角的小图书馆")
        // Waits for real counting to begin, which shows that the timer runs while the article is
        // open.
        robot.waitUntil("seconds counted") { ReadingTimeTracker.shared.readingTime >= 2 }
        // 58 leaves two seconds to a full minute, so the report follows quickly.
        ReadingTimeTracker.shared.readingTime = 58
        robot.waitUntil("a minute reported") { user().readMinutesByDay.values.sum() == 1 }
        robot.clickDescription("返回")
        robot.click("我的", exact = true)
        // The minute appears as three adjacent texts, 1, /10 and 分钟, so consecutive triples of
        // screen text are compared.
        robot.await("the minute on 我的") { robot.texts().windowed(3).any { it == listOf("1", "/10", "分钟") } }
    }

    @Test
    fun audioPlaysPausesAndChangesSpeed() {
        robot.openArticle("睡眠背后的经济学")
        waitFor("audio bar") {
            // The 朗读 control is tapped on each poll until the bar shows 播放.
            if (!hasDescription("播放")) robot.clickDescription("朗读")
            hasDescription("播放")
        }
        robot.clickDescription("播放")
        assertTrue(hasDescription("暂停"))
        // Tapping the speed label steps it from 1.0x to 1.2x.
        robot.click("1.0x")
        assertTrue(robot.hasText("1.2x"))
        robot.clickDescription("暂停")
        assertTrue(hasDescription("播放"))
    }

    @Test
    fun tappedWordShowsItsCardAndIsRecorded() {
        robot.openArticle("街角的小图书馆")
        scrollTo(0)
        robot.tapWord("On my street", "library")
        waitFor("word card") { robot.hasText("图书馆；藏书") }
        assertTrue(robot.hasText("ˈlaɪbrəri"))
        robot.waitUntil("lookup recorded") { user().searchHistory.contains("library") }
        // Both the lookup and the highlight reach the server in the background; once the lookup is
        // recorded, article 1001's highlight list must be non-empty.
        assertTrue(user().wordHighlights[1001].orEmpty().isNotEmpty())
    }
}
