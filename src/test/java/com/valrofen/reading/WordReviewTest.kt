/*
 * Runs two review rounds in the word book: two words are saved straight to the server, the first
 * round answers one right and one wrong, and the second round is opened and left at once. Server
 * calls and user() use the logged-in signature, so the login step must come first. Results are
 * checked on screen, in ViewStateModel flags and in the server's study records.
 */
package com.valrofen.reading

import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.WordSteps.answer
import com.valrofen.reading.WordSteps.collectWord
import com.valrofen.reading.WordSteps.currentOptions
import com.valrofen.reading.WordSteps.logInToWordBook
import com.valrofen.reading.WordSteps.sense
import com.valrofen.reading.WordSteps.startApp
import com.valrofen.reading.WordSteps.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordReviewTest {
    @Test
    fun reviewOneRightOneWrongThenTheNextRoundStartsAfresh() {
        val app = startApp()
        app.logInToWordBook("13800000011")
        collectWord("library")
        // Saved after library, so bench is the newest and opens the first round.
        collectWord("bench")
        app.click("单词收藏")
        app.waitForText("去巩固")
        app.click("去巩固")
        app.waitUntil("today's count") { app.hasText("今日待复习") && app.texts().contains("2") }
        app.click("开始复习")
        app.waitUntil("the quiz") { ViewStateModel.shared.isShowWordQuizView }
        // Both words are new; the newest collected comes first.
        app.waitUntil("the first card") { app.currentOptions().contains(sense("bench")) }
        app.answer(sense("bench"))
        app.click("下一个")
        // No check waits for the second card; choosing any option but library's sense makes this
        // answer wrong.
        app.idle(500)
        app.answer(app.currentOptions().first { it != sense("library") })
        app.click("完成")
        app.waitForText("本轮复习完成啦")
        assertTrue(app.hasText("复习了 2 个单词，答对 1 个"))
        assertFalse(ViewStateModel.shared.isShowWordQuizView)
        app.waitUntil("the study records") { user().studyLevels.keys == setOf("library", "bench") }
        app.click("我知道了")
        assertFalse(ViewStateModel.shared.isShowWordReviewFinishView)

        // The wrong answer is due again today, the right one tomorrow; the next round starts with it.
        app.click("去巩固")
        // One word due today and one due tomorrow give two texts that read 1.
        app.waitUntil("the new counts") { app.texts().count { it == "1" } == 2 }
        app.click("开始复习")
        app.waitUntil("the second round") { app.currentOptions().contains(sense("library")) }
        app.clickDescription("返回")
        assertFalse(ViewStateModel.shared.isShowWordQuizView)
        assertTrue(app.hasText("单词收藏"))
        assertEquals(setOf("library", "bench"), user().studyLevels.keys)
    }
}
