package com.valrofen.reading

import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.Stats.VocabularyStarMapLevelDetailViewModel
import java.time.Clock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 12: reading stats, history, collected articles and the star map, for a user with data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MyPageTest {
    @After
    fun closeApps() = closeStartedApps()

    companion object {
        /** Dictionary words the user studied: the first rises to one star, the rest stay at none. */
        val words = listOf("glacier", "library", "neighbour", "stranger", "bench", "shrink", "melt", "replace", "flood",
            "shortage", "depend", "crop")
        private var token: String? = null
    }

    private fun study(word: String) =
        serverCall("POST", "api/word/v1/word/study/record/update", token!!, """{"word":"$word","is_correct":true,"quiz_type":0}""")

    /** The app (one activity) logged in with a user who read 1001 then 1003 for 3 minutes, starred 1002 and 1004 and studied [words]. */
    private fun startWithData(): AppRobot {
        if (token != null) return startApp().apply { click("我的", exact = true); awaitText("学习记录") }
        val robot = startLoggedOut()
        token = robot.loginBySms("13700000001")
        listOf(1001, 1003).forEach { serverCall("GET", "api/user/v1/user/read/cnt/add?article_id=$it", token!!) }
        repeat(3) { serverCall("GET", "api/user/v1/user/read/time/add", token!!) }
        listOf(1002, 1004).forEach { serverCall("POST", "api/user/v1/user/article/collect/save?article_id=$it", token!!) }
        words.forEach(::study)
        // Two days on, the first word is due and a right answer raises it to one star.
        AppRobot.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(2))
        study(words[0])
        AppRobot.server.clock = Clock.systemUTC()
        robot.click("我的", exact = true)
        robot.awaitText("学习记录")
        return robot
    }

    private fun AppRobot.follows(vararg seq: String) = texts().windowed(seq.size).any { it == seq.toList() }

    @Test
    fun myPageShowsTheReadingCountAndTimeFromTheServer() {
        val robot = startWithData()
        robot.await("the stats") { robot.follows("已读篇数", "2") && robot.follows("3", "/10", "分钟") }
        assertTrue(robot.follows("打卡天数", "0"))
        assertTrue(robot.hasText("未打卡"))
    }

    @Test
    fun theHistoryListsBothArticlesNewestFirst() {
        val robot = startWithData()
        robot.click("阅读历史")
        robot.await("the history") { robot.texts().filter { it == "学做饭的机器人" || it == "街角的小图书馆" } == listOf("学做饭的机器人", "街角的小图书馆") }
        robot.click("街角的小图书馆")
        assertEquals(1001, ShowArticleModel.shared.articleId)
        assertTrue(ShowArticleModel.shared.isShowArticle)
        robot.back()
        robot.await("the article closed") { !ShowArticleModel.shared.isShowArticle }
        robot.back()
        robot.await("the history closed") { !main.isShowReadRecord }
    }

    @Test
    fun collectedArticlesListWhatWasStarredWithTheStarOn() {
        val robot = startWithData()
        robot.click("文章收藏")
        robot.await("the collection") { robot.hasText("黑胶唱片的回归") && robot.hasText("冰川为何在缩小") }
        // The star shows the stored state: tapping it removes the article.
        robot.tapStarOf("冰川为何在缩小")
        robot.await("the article uncollected") { AppRobot.server.userData(token!!)!!.collectedArticles == listOf(1004) }
        robot.clickDescription("CC")
        robot.await("the collection closed") { !robot.hasText("黑胶唱片的回归") }
    }

    @Test
    fun theStarMapShowsTheLevelsAndEachLevelListsItsWords() {
        val robot = startWithData()
        robot.click("词汇星图")
        robot.await("the star map") { robot.follows("熟悉", "本周 1", "1") && robot.follows("初识", "11") }

        robot.click("熟悉")
        robot.await("the one-star words") { robot.hasText(words[0]) && robot.hasText("还有5天可升星") }
        assertEquals(listOf(words[0]), VocabularyStarMapLevelDetailViewModel.shared.wordList.map { it.word })
        robot.back()

        // Eleven words at no star: the list pages past the server's ten per page.
        robot.click("初识")
        robot.await("every unstarred word") { words.drop(1).all(robot::hasText) }
        assertEquals(11, VocabularyStarMapLevelDetailViewModel.shared.wordList.size)
        robot.back()
        robot.back()
    }
}
