/*
 * Follows highlights and notes from the reader's selection menu through the editor to the 笔记划线
 * collection and back to the article. Each step is checked on both ends. The server side is read
 * through userData and the highlight page endpoint, and the app side through
 * ArticleNoteAndHighlightModel. Colours are picked by position, so pickColour's index decides what
 * the server stores: 0, 1 and 2 give YELLOW, BLUE and PINK in this test.
 */
package com.valrofen.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.NoteAndHighlight.ArticleNoteAndHighlightModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteAndHighlightTest {
    /** Taps the [index]th colour dot, the clickable circles on the row of "颜色". */
    private fun AppRobot.pickColour(index: Int) {
        // The last node with the text 颜色 is taken, so the editor opened most recently is used.
        val label = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "颜色" } == true }
        // The dots are the clickable nodes whose vertical centre lies within 5 px of the label's.
        // They are sorted left to right, so index 0 is the leftmost.
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && abs(it.boundsInRoot.center.y - label.boundsInRoot.center.y) < 5f }
            .sortedBy { it.boundsInRoot.left }[index].config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    @Test
    fun collectionEditsColourDeletesAndOpensTheArticle() {
        val app = startLoggedIn("13800000025")
        val token = MainViewModel.shared.userFormalSignature!!
        val highlights = { AppRobot.server.userData(token)!!.highlights }
        // In the reader: one passage highlighted with a note and then turned pink, one blue.
        app.openArticle("街角的小图书馆")
        app.selectAndChoose("there is a small wooden box", "Note")
        app.waitUntil("the highlight saved") { highlights().size == 1 }
        // The note is typed through the SetText action of the last editable node, the editor's
        // note field.
        app.nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("一个小木箱"))
        app.waitUntil("the save button") { app.texts().contains("保存") }
        // thenIdle = false leaves the app's reply unprocessed, so the colour below is picked
        // before the app takes the answer.
        app.click("保存", exact = true, thenIdle = false)
        val page = { userCall("GET", "api/user/v1/user/highlight/page?page=1") }
        // The server stores the note before the app takes its answer; a colour picked meanwhile is
        // saved when the editor closes.
        for (i in 1..500) if (page().contains("\"note_content\":\"一个小木箱\"")) break else Thread.sleep(10)
        app.pickColour(2)
        app.clickExactly("关闭")
        app.waitUntil("the pink one saved") { page().contains("\"mark_color\":\"PINK\"") }
        app.selectAndChoose("Old people sit on the bench", "Note")
        app.waitForText("颜色")
        app.pickColour(1)
        app.clickExactly("关闭")
        app.waitUntil("the blue one saved") { highlights().size == 2 && page().contains("\"mark_color\":\"BLUE\"") }
        // Both underlined in the article, in their colours.
        assertEquals("PINK", ArticleNoteAndHighlightModel.shared.highlights[0]?.single()?.markColor)
        assertEquals("BLUE", ArticleNoteAndHighlightModel.shared.highlights[2]?.single()?.markColor)
        app.clickDescription("返回")
        app.openMine("笔记划线")
        app.waitDrawn("Old people sit on the bench")
        app.waitDrawn("there is a small wooden box")
        app.waitDrawn("一个小木箱")

        // A changed colour alone is saved when the editor closes.
        app.click("Old people sit on the bench")
        app.waitForText("颜色")
        app.pickColour(0)
        app.clickExactly("关闭")
        app.waitUntil("colour saved") { page().contains("\"mark_color\":\"YELLOW\"") }
        // No BLUE is left on the page, so the new colour replaced the old one rather than adding a
        // second mark.
        assertTrue(!page().contains("BLUE"))

        // Deleting from the editor removes it on the server and from the collection.
        app.click("there is a small wooden box")
        app.clickExactly("删除")
        app.clickInDialog("删除")
        app.waitUntil("deleted") { highlights().size == 1 }
        // The highlight that remains is the bench passage in paragraph 2, so the other one was
        // deleted.
        assertEquals(2, highlights().single().paragraphIndex)
        app.waitUntil("gone from the collection") { !app.hasText("there is a small wooden box") }

        // "查看原文" opens the article, whose paragraph carries the highlight in its new colour.
        app.click("查看原文")
        // The article's model reloads from the server, so the wait is for the recoloured mark to
        // arrive.
        app.waitUntil("article underline") { ArticleNoteAndHighlightModel.shared.highlights[2]?.singleOrNull()?.markColor == "YELLOW" }
        app.waitDrawn("Children stop there on their way home")
    }
}
