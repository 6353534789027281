/*
 * Collects two phrases from the reader's Phrases menu and checks both on the server and in the
 * 短语收藏 list. It then uncollects one from the list and reopens the list to see that it refreshed.
 * After every tap it polls the server's phrase list, since a tap only sends the request.
 */
package com.valrofen.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valrofen.reading.Dal.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhraseCollectTest {
    @Test
    fun collectionListsPhrasesAndUncollectsOne() {
        val app = startLoggedIn("13800000031")
        val phrases = { AppRobot.server.userData(MainViewModel.shared.userFormalSignature!!)!!.phrases }
        // The paragraph's phrases, from the reader's selection menu; both stars collect.
        app.openArticle("街角的小图书馆")
        app.selectAndChoose("Children stop there", "Phrases")
        app.waitDrawn("重点短语")
        app.waitDrawn("紧挨着；在……旁边")
        // The first phrase's star, then the last one's.
        app.nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("短语收藏") }
            .let { generateSequence(it) { n -> n.parent }.first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        app.waitUntil("one collected") { phrases().size == 1 }
        app.clickExactly("短语收藏")
        app.waitUntil("both collected") { phrases().map { it.phrase }.toSet() == setOf("on their way home", "next to") }
        app.clickDescription("返回")
        app.openMine("短语收藏")
        app.waitDrawn("在他们回家的路上")
        app.waitDrawn("紧挨着；在……旁边")

        // In the collection this tap removes "on their way home", as the check below shows: "next
        // to" is left.
        app.clickExactly("短语收藏")
        app.waitUntil("uncollected on the server") { phrases().size == 1 }
        assertEquals("next to", phrases().single().phrase)
        // Reopened, the collection lists only what is still collected.
        app.clickExactly("返回")
        app.openMine("短语收藏")
        app.waitDrawn("紧挨着；在……旁边")
        // Its translation is absent, so the reopened list was fetched again rather than kept.
        assertFalse(app.hasText("在他们回家的路上"))
    }
}
