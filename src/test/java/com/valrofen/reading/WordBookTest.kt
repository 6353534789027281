package com.valrofen.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.WordSteps.call
import com.valrofen.reading.WordSteps.collectWord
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
        assertEquals(3, ShowArticleModel.shared.activeIndex)
        assertEquals("library", ShowArticleModel.shared.highlighted)
        app.waitDrawn("the article at that paragraph") {
            while (app.hasText("下一步") || app.hasText("开始阅读")) app.click(if (app.hasText("下一步")) "下一步" else "开始阅读")
            app.editable("The little library is not big") != null
        }
        assertTrue(app.editable("On my street") == null)
        app.clickDescription("返回")
        assertFalse(ShowArticleModel.shared.isShowArticle)
    }

    @Test
    fun collectedListShowsBothWordsAndOneIsUncollected() {
        val app = startApp()
        app.logInToWordBook("13800000021")
        collectWord("stranger")
        collectWord("bench")
        app.click("单词收藏")
        app.waitDrawn("both words") { app.hasText(sense("stranger")) && app.hasText(sense("bench")) }
        app.click("bench", exact = true)
        app.waitUntil("the unfolded card") { app.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("收藏") } }
        app.clickDescription("收藏")
        app.waitUntil("uncollected") { user().collectedWords.map { it.word }.let { "bench" !in it && "stranger" in it } }
        app.click("查询历史")
        app.click("单词收藏")
        app.waitDrawn("the list again") { app.hasText(sense("stranger")) && !app.hasText(sense("bench")) }
    }

    @Test
    fun collectedListLoadsTheNextPageAtItsEnd() {
        val app = startApp()
        app.logInToWordBook("13800000021")
        // 12 words: one page of 10 and the start of the next.
        val words = WordSteps.dictionary.words.drop(10).take(12).map { it.word }
        words.forEach(::collectWord)
        app.click("单词收藏")
        app.waitDrawn("the first page") { app.hasText(sense(words.last())) }
        assertFalse(app.hasText(sense(words.first())))
        app.waitDrawn("the second page") {
            app.nodes().last { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
                .config[SemanticsActions.ScrollToIndex].action?.invoke(11)
            app.hasText(sense(words.first()))
        }
    }
}
