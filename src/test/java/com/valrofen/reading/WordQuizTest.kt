package com.valrofen.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.ViewStateModel
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Content

@RunWith(RobolectricTestRunner::class)
class WordQuizTest {
    private val dictionary = Content.load(File("stubs/server/content.json"))
    private val quizOptions = dictionary.words.map { it.senses.first() }.toSet()

    private fun sense(word: String) = dictionary.entry(word)!!.senses.first()

    private fun AppRobot.logIn(phone: String) {
        click("生词", exact = true)
        waitForText("请输入手机号")
        type(0, phone)
        click("验证并登录")
        waitUntil("the SMS code") { AppRobot.server.smsCode(phone) != null && hasText("请输入验证码") }
        type(1, AppRobot.server.smsCode(phone)!!)
        click("登录", exact = true)
        waitUntil("login") { MainViewModel.shared.isLoggedIn && !MainViewModel.shared.isShowLoginView }
    }

    /** Collects [word] for the logged-in user the way the word card does. */
    private fun collect(word: String) {
        val body = """{"word":"$word","article_id":0,"paragraph_index":0}""".toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(
            Request.Builder().url("${requestDomain}api/user/v1/user/word/collect/save").post(body)
                .header("Authorization", "Bearer ${MainViewModel.shared.userSignature}").build()
        ).execute().use { assertTrue(it.isSuccessful) }
    }

    /** Taps the option [text] on the card that takes an answer now (the others are disabled). */
    private fun AppRobot.answer(text: String) {
        val node = nodes().single {
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == text &&
                it.config.getOrNull(SemanticsProperties.Disabled) == null &&
                it.config.getOrNull(SemanticsActions.OnClick) != null
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun AppRobot.currentOptions(): List<String> = nodes().filter {
        it.config.getOrNull(SemanticsProperties.Disabled) == null && it.config.getOrNull(SemanticsActions.OnClick) != null
    }.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }.filter { it in quizOptions }

    @Test
    fun reviewTwoWordsOneRightOneWrong() {
        val app = AppRobot.start()
        app.click("同意", exact = true)
        app.logIn("13800000001")
        collect("library")
        collect("bench")
        app.click("生词", exact = true)
        app.click("单词收藏")
        app.waitForText("去巩固")
        app.click("去巩固")
        app.waitUntil("today's count") { app.hasText("今日待复习") && app.texts().contains("2") }
        app.click("开始复习")
        app.waitUntil("the quiz") { ViewStateModel.shared.isShowWordQuizView }
        // The newest collected word comes first.
        app.waitUntil("the first card") { app.currentOptions().contains(sense("bench")) }
        app.answer(sense("bench"))
        app.click("下一个")
        app.idle(500)
        app.answer(app.currentOptions().first { it != sense("library") })
        app.click("完成")
        app.waitForText("本轮复习完成啦")
        assertTrue(app.texts().any { it.contains("复习了 2 个单词，答对 1 个") })
        assertFalse(ViewStateModel.shared.isShowWordQuizView)

        app.waitUntil("the study records") { AppRobot.server.userData(MainViewModel.shared.userSignature)!!.studyLevels.size == 2 }
        app.click("我知道了")
        assertFalse(ViewStateModel.shared.isShowWordReviewFinishView)
        // The wrong answer is due again today, the right one tomorrow.
        app.click("去巩固")
        app.waitUntil("the new counts") { app.texts().count { it == "1" } >= 2 }
        assertEquals(setOf("library", "bench"), AppRobot.server.userData(MainViewModel.shared.userSignature)!!.studyLevels.keys)
    }
}
