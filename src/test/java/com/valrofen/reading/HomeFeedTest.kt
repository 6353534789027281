/*
 * Checks the home tab's feeds against the server's six articles, identified by the ids in titles.
 * Screens are read by counting exact text matches. Opening a list shows up as each title appearing
 * once more than before, and closing it as the counts returning. Shared view models are read
 * directly for state the screen does not show. The qualifier makes the screen 1500dp tall, so more
 * rows fit.
 */
package com.valrofen.reading

import com.valrofen.reading.Dal.Article.ArticlesTodayViewModel
import com.valrofen.reading.Dal.Article.RecommendViewModelV2
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.ViewStateModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 5: today's articles, editor's choice, the feed by difficulty and starring an article. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class HomeFeedTest {
    @After
    fun closeApps() = closeStartedApps()

    private val titles = mapOf(
        1001 to "街角的小图书馆", 1002 to "冰川为何在缩小", 1003 to "学做饭的机器人",
        1004 to "黑胶唱片的回归", 1005 to "罗马道路为何经久耐用", 1006 to "睡眠背后的经济学",
    )

    /**
     * Counts texts equal to text rather than containing it, so a title inside a longer string is
     * not counted.
     */
    private fun AppRobot.count(text: String) = texts().count { it == text }
    private fun AppRobot.shownTitles() = texts().filter { it in titles.values }.toSet()

    /** The reader is another screen's; the state is reset and applied before the test ends. */
    private fun closeArticle(robot: AppRobot) {
        // Setting the flag directly closes the reader without going through its back button.
        ShowArticleModel.shared.isShowArticle = false
        robot.idle()
    }

    @Test
    fun homeListsTodaysArticlesAndTheEditorsChoiceSections() {
        val robot = startApp()
        robot.awaitText("今日热文")
        robot.await("the editor's choice") { listOf("科技", "娱乐", "生活", "社会", "世界").all(robot::hasText) }
        // Today's row starts with the server's first article; 1005 is only in the world section.
        assertTrue(robot.hasText(titles.getValue(1002)))
        assertTrue(robot.hasText(titles.getValue(1005)))
        // A refresh whose answer comes after its one-second recheck lists today's articles once.
        val today = ArticlesTodayViewModel.shared.articleInfos.size
        // Sleeping 1500 ms puts the answer past the one-second recheck; a duplicated listing would
        // make the size larger than today.
        robot.beforeAnswers({ ArticlesTodayViewModel.shared.refresh(); Thread.sleep(1500) })
        assertEquals(today, ArticlesTodayViewModel.shared.articleInfos.size)

        robot.click(titles.getValue(1005))
        assertTrue(ShowArticleModel.shared.isShowArticle)
        assertEquals(1005, ShowArticleModel.shared.articleId)
        closeArticle(robot)
    }

    @Test
    fun seeAllListsEveryOneOfTodaysArticles() {
        val robot = startApp()
        robot.awaitText(titles.getValue(1002))
        val before = titles.values.associateWith { robot.count(it) }
        robot.click("查看全部 >")
        // Each title appears exactly once more than before, so the list shows every one of today's
        // articles once.
        robot.await("the list of today's articles") { titles.values.all { robot.count(it) == before.getValue(it) + 1 } }
        robot.click(titles.getValue(1005))
        assertEquals(1005, ShowArticleModel.shared.articleId)
        closeArticle(robot)
        robot.back()
        robot.await("the list closed") { titles.values.all { robot.count(it) == before.getValue(it) } }
    }

    @Test
    fun aSectionsListShowsAllItsArticles() {
        val robot = startApp()
        robot.await("the world section") { robot.hasText("世界") && robot.hasText(titles.getValue(1005)) }
        val before = titles.values.associateWith { robot.count(it) }
        robot.click("查看编辑精选 >") // the last section: 世界
        assertTrue(ViewStateModel.shared.isShowEditorChoiceListView)
        robot.await("the world list") {
            // In the world list only 1002 and 1005 gain one appearance; every other title's count
            // must stay the same.
            titles.all { (id, t) -> robot.count(t) == before.getValue(t) + if (id == 1002 || id == 1005) 1 else 0 }
        }
        robot.back()
        robot.await("the list closed") { !ViewStateModel.shared.isShowEditorChoiceListView }
    }

    @Test
    fun theFeedListsArticlesOfTheChosenDifficulty() {
        val robot = startApp()
        robot.click("短文", exact = true)
        robot.await("beginner articles") { robot.shownTitles() == setOf(titles[1001], titles[1004]) }
        // A load-more still in flight at the switch must not add beginner articles to the new list.
        robot.click("精通", exact = true)
        robot.await("proficient articles") { robot.shownTitles() == setOf(titles[1006]) }
        assertEquals(4, RecommendViewModelV2.shared.tagIndex)
        robot.click("主页", exact = true)
    }

    @Test
    fun starringTwoArticlesStoresBothAndUnstarringOneRemovesIt() {
        val robot = startLoggedOut()
        val token = robot.loginBySms("13900000001")
        robot.awaitText(titles.getValue(1003))
        robot.tapStarOf(titles.getValue(1002))
        robot.await("the first star") { AppRobot.server.userData(token)!!.collectedArticles == listOf(1002) }
        robot.tapStarOf(titles.getValue(1003))
        // Stored stars are listed newest first: after 1003 is starred, the list reads 1003 and
        // then 1002.
        robot.await("the second star") { AppRobot.server.userData(token)!!.collectedArticles == listOf(1003, 1002) }
        val page = serverCall("GET", "api/user/v1/user/article/collect/page?page=1", token)
        assertTrue(page.contains("\"article_id\":1002") && page.contains("\"article_id\":1003"))

        // The card drops taps until it has applied its last answer (the server has it before then),
        // so the star is tapped again until the server has the removal.
        robot.await("the star removed") {
            // run taps the star again and returns false, so each poll either sees the removal or
            // retries the tap.
            AppRobot.server.userData(token)!!.collectedArticles == listOf(1002) || run { robot.tapStarOf(titles.getValue(1003)); false }
        }
    }
}
