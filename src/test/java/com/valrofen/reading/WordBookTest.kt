/*
 * Covers the 生词 tab. Lookups in the history lead back to the article at the right paragraph. Words
 * collected with the reader's word card show in 单词收藏 and can be uncollected there, and that list
 * loads its next page at the end. Server data is made through WordSteps.call and collectWord and
 * read back through user(), so each step is checked on the server as well as on screen.
 */
package com.valrofen.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.Word.WordCollectViewModel
import com.valrofen.reading.WordSteps.call
import com.valrofen.reading.WordSteps.collectWord
import com.valrofen.reading.WordSteps.openArticle
import com.valrofen.reading.WordSteps.scrollArticleTo
import com.valrofen.reading.WordSteps.tapWord
import com.valrofen.reading.WordSteps.editable
import com.valrofen.reading.WordSteps.logInToWordBook
import com.valrofen.reading.WordSteps.sense
import com.valrofen.reading.WordSteps.startApp
import com.valrofen.reading.WordSteps.user
import com.valrofen.reading.WordSteps.waitDrawn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WordBookTest {
    /** Taps [word] in the paragraph that holds [paragraph], collects it with the card's star and closes the card with back. */
    private fun AppRobot.collectFromCard(paragraph: String, word: String) {
        tapWord(paragraph, word)
        // The word card is found by the node described 单词高亮.
        fun cardShown() = nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("单词高亮") }
        waitDrawn("the card of $word") { cardShown() && word in texts() }
        clickExactly("收藏")
        // Polls the server, since the star only sends the collect request.
        waitUntil("$word collected") { user().collectedWords.any { it.word == word } }
        back()
        waitUntil("the card closed") { !cardShown() }
    }

    @Test
    fun historyShowsLookupsAndViewOriginalOpensTheArticleThere() {
        val app = startApp()
        app.logInToWordBook("13800000021")
        // "library" looked up in the last paragraph of 街角的小图书馆 (the reader's word card does this).
        call("GET", "api/word/v1/word/info/v2?word=library&article_id=1001&paragraph_index=3&word_index=2")
        // Coming back to the tab shows the search history afresh.
        app.click("主页", exact = true)
        app.click("生词", exact = true)
        app.waitDrawn("the looked-up word") { app.hasText(sense("library")) }
        app.click("library", exact = true)
        app.waitForText("查看原文语境 >>")
        app.click("查看原文语境 >>")
        // Both values come from the history entry before the article is drawn.
        assertEquals(3, ShowArticleModel.shared.activeIndex)
        assertEquals("library", ShowArticleModel.shared.highlighted)
        app.waitDrawn("the article at that paragraph") {
            app.clickThroughGuide()
            app.editable("The little library is not big") != null
        }
        // The first paragraph isn't composed, so the reader opened scrolled to paragraph 3 rather
        // than at the top.
        assertTrue(app.editable("On my street") == null)
        app.clickDescription("返回")
        assertFalse(ShowArticleModel.shared.isShowArticle)
    }

    @Test
    fun collectedListShowsBothWordsAndOneIsUncollected() {
        val app = startApp()
        app.logInToWordBook("13800000021")
        // Both collected with the star of the reader's word card.
        app.openArticle("街角的小图书馆", 1, "My neighbour Anna")
        app.collectFromCard("My neighbour Anna", "neighbour")
        app.scrollArticleTo(2)
        app.waitDrawn("paragraph 2") { app.editable("Children stop") != null }
        app.collectFromCard("Children stop", "bench")
        app.clickDescription("返回")
        app.click("生词", exact = true)
        // The tab opens on the history, which lists the looked-up words.
        app.waitDrawn("the history") { app.texts().containsAll(listOf("neighbour", "bench")) }
        app.click("单词收藏")
        // Collected in an article, each word shows its meaning there.
        app.waitDrawn("both words") { app.texts().containsAll(listOf("n. 邻居", "n. 长椅")) }
        app.click("bench", exact = true)
        app.waitUntil("the unfolded card") { app.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("收藏") } }
        app.clickDescription("收藏")
        // Both conditions are checked, so the test fails if the wrong word's star was hit.
        app.waitUntil("uncollected") { user().collectedWords.map { it.word }.let { "bench" !in it && "neighbour" in it } }
        app.click("查询历史")
        app.click("单词收藏")
        app.waitDrawn("the list again") { "neighbour" in app.texts() && "bench" !in app.texts() }
        // Switched to the history and back before the history answers: the collected word alone shows.
        WordCollectViewModel.shared.run { app.beforeAnswers({ mode = 1; refreshAndFetchWordCollect() }, { mode = 2; refreshAndFetchWordCollect() }) }
        val shown = WordCollectViewModel.shared.wordCollect.map { it.word }
        assertTrue("neighbour" in shown && "bench" !in shown && shown == shown.distinct())
    }

    @Test
    fun collectedListLoadsTheNextPageAtItsEnd() {
        val app = startApp()
        app.logInToWordBook("13800000021")
        // 12 words: one page of 10 and the start of the next.
        val words = WordSteps.dictionary.words.drop(10).take(12).map { it.word }
        words.forEach(::collectWord)
        app.click("单词收藏")
        // The last word collected shows on the first page while the first is absent. Newest come
        // first, so the first word collected is item 12 and lands on page two.
        app.waitDrawn("the first page") { app.hasText(sense(words.last())) }
        assertFalse(app.hasText(sense(words.first())))
        app.waitDrawn("the second page") {
            // Scrolls to index 11, the twelfth item, and reaching the list's end makes the next
            // page load.
            app.nodes().last { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
                .config[SemanticsActions.ScrollToIndex].action?.invoke(11)
            app.hasText(sense(words.first()))
        }
    }
}
