/*
 * Checks the my-page screens against data that startWithData puts on AppRobot.server through
 * direct HTTP calls. The user's reads, reading time, starred articles and word study are all
 * recorded under the temporary signature, and then the user logs in by SMS. The first call seeds
 * the data and keeps the formal token in the companion object. Later calls in the same run see a
 * non-null token, skip the seeding and only open the 我的 tab. Each test then walks one screen, and
 * closeApps removes the started windows after it so no composition outlives its test.
 */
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
        // Formal signature from the first seeding. While it is non-null, startWithData treats the
        // server data as already there, and tests read the user's stored data through it.
        private var token: String? = null
    }

    private fun study(word: String, as_: String) =
        serverCall("POST", "api/word/v1/word/study/record/update", as_, """{"word":"$word","is_correct":true,"quiz_type":0}""")

    /**
     * The app (one activity) with a user who, before logging in, read 1001 then 1003 for 3 minutes,
     * starred 1002 and 1004, looked up two words and studied [words]; the login keeps that data.
     */
    private fun startWithData(): AppRobot {
        // Already seeded: only the 我的 tab is opened, and the wait for 学习记录 shows the page is up.
        if (token != null) return startApp().apply { click("我的", exact = true); awaitText("学习记录") }
        val robot = startLoggedOut()
        // All seeding below is stored under this temporary signature, before loginBySms replaces
        // it with the formal one.
        val temporary = main.userSignature
        listOf(1001, 1003).forEach { serverCall("GET", "api/user/v1/user/read/cnt/add?article_id=$it", temporary) }
        // Three calls here are what the stats test reads as "3", "/10", "分钟".
        repeat(3) { serverCall("GET", "api/user/v1/user/read/time/add", temporary) }
        listOf(1002, 1004).forEach { serverCall("POST", "api/user/v1/user/article/collect/save?article_id=$it", temporary) }
        words.take(2).forEach { serverCall("GET", "api/word/v1/word/info/v2?word=$it&article_id=1002&paragraph_index=0&word_index=0", temporary) }
        // Every word is studied once with a right answer, so all twelve count towards 初识词汇.
        words.forEach { study(it, temporary) }
        // Two days on, the first word is due and a right answer raises it to one star.
        AppRobot.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(2))
        study(words[0], temporary)
        // The real clock comes back before the login, so later calls and tests run at the present
        // time.
        AppRobot.server.clock = Clock.systemUTC()
        token = robot.loginBySms("13700000001")
        robot.click("我的", exact = true)
        robot.awaitText("学习记录")
        return robot
    }

    /**
     * True when seq appears as consecutive screen texts, such as a label followed by its value.
     * For example, windowed(2) over [已读篇数, 2, 阅读时长] yields the window [已读篇数, 2], which matches.
     */
    private fun AppRobot.follows(vararg seq: String) = texts().windowed(seq.size).any { it == seq.toList() }

    @Test
    fun myPageShowsTheReadingCountAndTimeFromTheServer() {
        val robot = startWithData()
        // The numbers arrive with the page's server answer, so the check polls instead of
        // asserting at once.
        robot.await("the stats") { robot.follows("已读篇数", "2") && robot.follows("3", "/10", "分钟") }
        // No check-in was seeded, so the count is 0 and the 未打卡 state shows.
        assertTrue(robot.follows("打卡天数", "0"))
        assertTrue(robot.hasText("未打卡"))
    }

    @Test
    fun theHistoryListsBothArticlesNewestFirst() {
        val robot = startWithData()
        robot.click("阅读历史")
        // Only the two titles are kept, so other texts don't matter. 1003 was read last, so its
        // title must come first.
        robot.await("the history") { robot.texts().filter { it == "学做饭的机器人" || it == "街角的小图书馆" } == listOf("学做饭的机器人", "街角的小图书馆") }
        robot.click("街角的小图书馆")
        assertEquals(1001, ShowArticleModel.shared.articleId)
        assertTrue(ShowArticleModel.shared.isShowArticle)
        robot.back()
        robot.await("the article closed") { !ShowArticleModel.shared.isShowArticle }
        robot.back()
        // The first back closed only the article; the second closes the history itself.
        robot.await("the history closed") { !main.isShowReadRecord }
    }

    @Test
    fun collectedArticlesListWhatWasStarredWithTheStarOn() {
        val robot = startWithData()
        robot.click("文章收藏")
        robot.await("the collection") { robot.hasText("黑胶唱片的回归") && robot.hasText("冰川为何在缩小") }
        // The star shows the stored state: tapping it removes the article.
        robot.tapStarOf("冰川为何在缩小")
        // 1004 is left, so the tapped star belonged to 1002's card, and the server dropped it.
        robot.await("the article uncollected") { AppRobot.server.userData(token!!)!!.collectedArticles == listOf(1004) }
        robot.back()
        robot.await("the collection closed by back") { !main.isShowArticleCollect }
        robot.click("文章收藏")
        robot.clickDescription("CC")
        robot.await("the collection closed") { !main.isShowArticleCollect }
    }

    @Test
    fun theWordBookOpensWithTheWeeksVocabularyStats() {
        val robot = startWithData()
        // Closing an article refreshes the weekly count alone; the counts staged at login must stay.
        robot.click("阅读历史")
        robot.awaitText("街角的小图书馆")
        robot.click("街角的小图书馆")
        robot.back()
        robot.back()
        // The sleep gives the refresh's server answer time to arrive before each check.
        robot.await("the refresh after reading") { Thread.sleep(100); !main.isShowReadRecord }
        // The sleeps and idles let any late answer run on the main looper before the tab is
        // opened.
        repeat(10) { Thread.sleep(50); robot.idle() }
        robot.click("生词", exact = true)
        // 12 words studied, and 1 consolidated: words[0], the only one raised to a star.
        robot.await("the stats card") { robot.follows("初识词汇", "12") && robot.follows("已巩固", "1") }
        robot.click("本周词汇成长")
        robot.await("the star map") { robot.hasText("近7天新掌握词汇") }
        robot.back()
        robot.click("主页", exact = true)
    }

    @Test
    fun theStarMapShowsTheLevelsAndEachLevelListsItsWords() {
        val robot = startWithData()
        robot.click("词汇星图")
        // 熟悉 shows one word this week and one in all, while 初识 holds the other eleven.
        robot.await("the star map") { robot.follows("熟悉", "本周 1", "1") && robot.follows("初识", "11") }

        robot.click("熟悉")
        robot.await("the one-star words") { robot.hasText(words[0]) && robot.hasText("还有5天可升星") }
        assertEquals(listOf(words[0]), VocabularyStarMapLevelDetailViewModel.shared.wordList.map { it.word })
        robot.back()

        // Eleven words at no star: the list pages past the server's ten per page.
        robot.click("初识")
        robot.await("every unstarred word") { words.drop(1).all(robot::hasText) }
        // Eleven is words minus words[0], which the server must have sent across two pages.
        assertEquals(11, VocabularyStarMapLevelDetailViewModel.shared.wordList.size)
        // Refreshed twice before the first page answers: each word is listed once.
        VocabularyStarMapLevelDetailViewModel.shared.run { robot.beforeAnswers(::refreshAndFetchStarMapWords, ::refreshAndFetchStarMapWords) }
        // The count must settle at 11, not at a doubled list from the two overlapping refreshes.
        robot.await("each word once") { VocabularyStarMapLevelDetailViewModel.shared.wordList.size == 11 }
        robot.back()
        robot.back()
    }
}
