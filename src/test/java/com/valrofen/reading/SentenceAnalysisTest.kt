/*
 * Analyses sentences selected in the reader, collects them with the analysis sheet's star and
 * checks the server, the reader's per-article model and the 长难句收藏 list. collectFromTheReader does
 * the reader part for one sentence and expects a running total on the server. The test then
 * uncollects and recollects from the list, and double-refreshes the list to check that no item is
 * repeated.
 */
package com.valrofen.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.SentenceAnalysis.ArticleSentenceAnalysisModel
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisCollectViewModel
import com.valrofen.reading.Dal.ViewStateModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SentenceAnalysisTest {
    /** Opens [titleCn], selects [sentence] and sees [parts] of its analysis, then collects it with the star. */
    private fun AppRobot.collectFromTheReader(titleCn: String, sentence: String, parts: List<String>, collected: Int) {
        openArticle(titleCn)
        selectAndChoose(sentence, "Analysis")
        // The analysis is a list: scrolled down until each part is there, then back to its star.
        fun scroll(by: Float) = nodes().last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, by)
        // For each part: draw, then check; if the part is missing, scroll 200 px down and check
        // again.
        parts.forEach { part -> waitUntil("\"$part\"") { draw(); hasText(part) || false.also { scroll(200f) } } }
        // A scroll far beyond the top returns the list to its start, where the star sits.
        scroll(-10000f)
        waitUntil("the star") { draw(); nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("收藏") } }
        clickExactly("收藏")
        waitUntil("collected on the server") { AppRobot.server.userData(MainViewModel.shared.userFormalSignature!!)!!.sentences.size == collected }
        clickExactly("关闭")
        clickDescription("返回")
    }

    @Test
    fun readerAnalysesSelectedSentencesAndTheCollectionKeepsThem() {
        val app = startLoggedIn("13800000027")
        val sentences = { AppRobot.server.userData(MainViewModel.shared.userFormalSignature!!)!!.sentences }
        // Split, translation, main clause, modifiers and summary, as the server parsed them.
        app.collectFromTheReader("街角的小图书馆", "She painted it blue", listOf("谓语+宾语+宾补", "翻译", "She painted it blue and put books",
            "宾语：it / ten old books", "宾语补足语：blue", "说明书放在哪里", "句型：主语 + 并列谓语(动词+宾语+补足语)", "paint sth. + 颜色形容词"), 1)
        app.collectFromTheReader("黑胶唱片的回归", "But many listeners say", listOf("句型：主语 + 谓语 + 宾语从句"), 2)
        // Opened again, the reader holds that article's collected sentence alone, once.
        app.openArticle("街角的小图书馆")
        // Only 1001 is listed, so the reader doesn't load 1004's sentence here and holds its own
        // sentence exactly once.
        app.waitUntil("its collected sentence") { ArticleSentenceAnalysisModel.shared.sentenceAnalysisCollect.map { it.articleID } == listOf(1001) }
        app.clickDescription("返回")
        app.openMine("长难句收藏")
        app.waitDrawn("many listeners")
        app.back()
        app.waitUntil("collection closed by back") { !ViewStateModel.shared.isShowSentenceAnalysisCollectView }
        app.openMine("长难句收藏")
        app.waitDrawn("painted it blue")
        // Refreshed twice before the first page answers: each sentence is listed once.
        SentenceAnalysisCollectViewModel.shared.run { app.beforeAnswers(::refreshAndFetchSentenceAnalysisCollect, ::refreshAndFetchSentenceAnalysisCollect) }
        // Two, not four, after the doubled refresh.
        assertEquals(2, SentenceAnalysisCollectViewModel.shared.sentenceAnalysisCollect.size)
        app.waitDrawn("many listeners")

        app.click("painted it blue")
        app.waitDrawn("说明书放在哪里")
        app.clickExactly("收藏")
        app.waitUntil("uncollected on the server") { sentences().size == 1 }
        // What remains is 1004's sentence, so the uncollected one was the sentence from 1001.
        assertEquals(1004, sentences().single().articleId)
        app.clickExactly("关闭")
        // The 翻译 heading is gone, so the analysis sheet has closed.
        app.waitUntil("analysis closed") { !app.hasText("翻译") }
        // Its card now shows it uncollected, and a tap on the card's star collects it again.
        app.clickExactly("收藏")
        app.waitUntil("collected again") { sentences().size == 2 }
        app.clickExactly("返回")
        app.waitUntil("collection closed") { !app.hasText("painted it blue") }
    }
}
