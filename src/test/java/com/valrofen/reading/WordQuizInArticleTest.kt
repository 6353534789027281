/*
 * Reads an article end to end under Robolectric: two words are looked up by tapping them in the
 * text, the reading is marked finished, and the quiz on those words is answered once right and
 * once wrong. Results are checked on screen, in the shared ViewStateModel flag and in the server's
 * user record, which user() reads under the app's current signature.
 */
package com.valrofen.reading

import com.valrofen.reading.Dal.ReadingTimeTracker
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.WordSteps.acceptPrivacy
import com.valrofen.reading.WordSteps.answer
import com.valrofen.reading.WordSteps.currentOptions
import com.valrofen.reading.WordSteps.scrollArticleTo
import com.valrofen.reading.WordSteps.sense
import com.valrofen.reading.WordSteps.startApp
import com.valrofen.reading.WordSteps.tapWord
import com.valrofen.reading.WordSteps.user
import com.valrofen.reading.WordSteps.openArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WordQuizInArticleTest {
    @Test
    fun finishAnArticleAndTakeItsQuiz() {
        val app = startApp()
        app.acceptPrivacy()
        app.openArticle("街角的小图书馆", 0, "On my street")
        app.tapWord("On my street", "library")
        app.waitForText(sense("library"))
        app.back()
        app.scrollArticleTo(1)
        app.tapWord("My neighbour Anna", "neighbour")
        // Compared as a set, so the order of the two lookups and any repeats don't matter; the
        // wait ends only once the server has recorded both words.
        app.waitUntil("both lookups") { user().searchHistory.toSet() == setOf("library", "neighbour") }
        app.back()

        // The reading time is set directly on the shared tracker instead of being waited out.
        ReadingTimeTracker.shared.readingTime = 61
        app.scrollArticleTo(3)
        app.draw()
        app.click("完成阅读")
        app.waitForText("课后复习")
        // The 2 is the two distinct words looked up above.
        assertTrue(app.hasText("遇见了 2 个不熟悉的单词"))
        app.click("课后复习")
        // The words come in the order they stand in the article.
        app.waitUntil("the first card") { app.currentOptions().contains(sense("library")) }
        app.answer(sense("library"))
        app.click("下一个")
        app.waitUntil("the second card") { app.currentOptions().contains(sense("neighbour")) }
        app.answer(app.currentOptions().first { it != sense("neighbour") })
        app.click("完成")
        assertFalse(ViewStateModel.shared.isShowWordQuizInArticleView)
        assertTrue(app.hasText("本篇的阅读完成啦"))
        // Both answers were recorded as study records.
        app.waitUntil("the study records") { user().studyLevels.keys == setOf("library", "neighbour") }
        // Only library, answered right, is due after now; neighbour, answered wrong, is not, so
        // the filter keeps just library.
        assertEquals(setOf("library"), user().timeToReview.filterValues { it.isAfter(java.time.Instant.now()) }.keys)
    }
}
