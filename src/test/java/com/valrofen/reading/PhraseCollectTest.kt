package com.valrofen.reading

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
        // Collected as the paragraph's phrase sheet would.
        for ((phrase, trans) in listOf("on their way home" to "在他们回家的路上", "next to" to "紧挨着；在……旁边"))
            userCall("POST", "api/user/v1/user/phrase/collect/save",
                """{"phrase":"$phrase","article_id":1001,"paragraph_index":2,"translation":"$trans"}""")
        app.openMine("短语收藏")
        app.waitDrawn("在他们回家的路上")
        app.waitDrawn("紧挨着；在……旁边")

        app.clickExactly("短语收藏")
        app.waitUntil("uncollected on the server") { phrases().size == 1 }
        assertEquals("next to", phrases().single().phrase)
        // Reopened, the collection lists only what is still collected.
        app.clickExactly("返回")
        app.openMine("短语收藏")
        app.waitDrawn("紧挨着；在……旁边")
        assertFalse(app.hasText("在他们回家的路上"))
    }
}
