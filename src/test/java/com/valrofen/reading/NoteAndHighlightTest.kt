package com.valrofen.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
    private fun save(pIndex: Int, start: Int, text: String, color: String, note: String) = userCall("POST", "api/user/v1/user/highlight/save",
        """{"article_id":1001,"paragraph_index":$pIndex,"start_offset":$start,"end_offset":${start + text.length},"highlighted_text":"$text","mark_type":"SOLID","mark_color":"$color","note_content":"$note"}""")

    /** Taps the [index]th colour dot, the clickable circles on the row of "颜色". */
    private fun AppRobot.pickColour(index: Int) {
        val label = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "颜色" } == true }
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && abs(it.boundsInRoot.center.y - label.boundsInRoot.center.y) < 5f }
            .sortedBy { it.boundsInRoot.left }[index].config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    @Test
    fun collectionEditsColourDeletesAndOpensTheArticle() {
        val app = startLoggedIn("13800000025")
        // Highlighted as the reader's "Note" would: one yellow with a note, one blue.
        save(0, 14, "there is a small wooden box", "YELLOW", "一个小木箱")
        save(2, 50, "Old people sit on the bench", "BLUE", "")
        app.openMine("笔记划线")
        app.waitDrawn("Old people sit on the bench")
        app.waitDrawn("there is a small wooden box")
        app.waitDrawn("一个小木箱")

        // A changed colour alone is saved when the editor closes.
        app.click("Old people sit on the bench")
        app.waitForText("颜色")
        app.pickColour(2)
        app.clickExactly("关闭")
        app.waitUntil("colour saved") { userCall("GET", "api/user/v1/user/highlight/page?page=1").contains("\"mark_color\":\"PINK\"") }
        assertTrue(!userCall("GET", "api/user/v1/user/highlight/page?page=1").contains("BLUE"))

        // Deleting from the editor removes it on the server and from the collection.
        app.click("there is a small wooden box")
        app.clickExactly("删除")
        app.clickInDialog("删除")
        val token = MainViewModel.shared.userFormalSignature!!
        app.waitUntil("deleted") { AppRobot.server.userData(token)!!.highlights.size == 1 }
        assertEquals(2, AppRobot.server.userData(token)!!.highlights.single().paragraphIndex)
        app.waitUntil("gone from the collection") { !app.hasText("there is a small wooden box") }

        // "查看原文" opens the article, whose paragraph carries the highlight in its new colour.
        app.click("查看原文")
        app.waitUntil("article underline") { ArticleNoteAndHighlightModel.shared.highlights[2]?.singleOrNull()?.markColor == "PINK" }
        app.waitDrawn("Children stop there on their way home")
    }
}
