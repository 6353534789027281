/*
 * Drives the account screens end to end under Robolectric. Each test starts the app through
 * helpers, acts on the UI by its visible text, and checks the outcome both in the app's main state
 * and in the server's stored records. All tests share one server, so each uses its own phone
 * number to keep users apart. The After hook closes every started app before the next test begins.
 */
package com.valrofen.reading

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.valrofen.reading.Manager.UserDefaultManager
import com.valrofen.reading.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Issue 4: privacy consent, SMS and WeChat login, the login notice, log out and account deletion. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @After
    fun closeApps() = closeStartedApps()

    private val server get() = AppRobot.server

    @Test
    fun privacyConsentIsAskedOnFirstLaunchAndStored() {
        val robot = startApp()
        robot.awaitText("隐私政策")
        robot.click("同意", exact = true)
        robot.await("the privacy view to close") { !robot.hasText("隐私政策") }
        // What the next start reads: a fresh manager loading the stored preferences.
        val next = UserDefaultManager(robot.activity).apply { loadPrefs() }
        // The stored flag is polled rather than asserted once, so a write that lands after the
        // view closes still passes.
        robot.await("the stored consent") { next.finishedArticleUserGuides["privacy_confirm"] == true }
    }

    @Test
    fun smsLoginRejectsAWrongCodeThenLogsInWithTheServersCode() {
        val robot = startLoggedOut()
        robot.click("我的", exact = true)
        robot.awaitText("登录后，体验完整功能")
        // Field 0 is the phone number and field 1 is the code, by their order among the screen's
        // text fields.
        robot.type(0, "13800000001")
        robot.click("验证并登录")
        robot.awaitText("重新发送")
        val code = server.smsCode("13800000001")!!
        // Whatever the server sent, the typed code always differs from it: a server code of 000000
        // gets 111111, and any other code gets 000000.
        robot.type(1, if (code == "000000") "111111" else "000000")
        robot.click("登录", exact = true)
        robot.awaitText("验证码错误")
        assertFalse(main.isLoggedIn)

        // The retry waits for the error alert to disappear first, so it is made on the bare login
        // screen.
        robot.await("the alert to pass") { !robot.hasText("验证码错误") }
        robot.type(1, code)
        robot.click("登录", exact = true)
        robot.awaitText("登录成功")
        assertFalse(robot.hasText("登录后，体验完整功能"))
        // The server's record is looked up by the session's signature; formal must be true once a
        // login has completed.
        val user = server.userData(main.userSignature)!!
        assertTrue(user.formal)
        assertEquals("13800000001", user.phone)

        robot.click("我的", exact = true)
        robot.awaitText("学习记录")
    }

    @Test
    fun anExpiredCodeShowsItsAlert() {
        val robot = startLoggedOut()
        robot.click("我的", exact = true)
        robot.type(0, "13800000002")
        robot.click("验证并登录")
        robot.awaitText("重新发送")
        val code = server.smsCode("13800000002")!!
        // The code is expired on the server after being read, so the typed code is the right one
        // but stale.
        assertTrue(server.expireSmsCode("13800000002"))
        robot.type(1, code)
        robot.click("登录", exact = true)
        robot.awaitText("验证码已过期，请重新获取")
        assertFalse(main.isLoggedIn)
        robot.click("✕")
    }

    @Test
    fun weChatAnswerReachesTheLoginThroughTheEntryActivity() {
        val robot = startLoggedOut()
        // The activity is built directly with the intent WeChat would send. A cancel must close it
        // at once and, after half a second of app time, still leave the user logged out.
        val cancelled = Robolectric.buildActivity(WXEntryActivity::class.java, weChatAnswer(BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup().get()
        assertTrue(cancelled.isFinishing)
        robot.idle(500)
        assertFalse(main.isLoggedIn)

        // An OK answer carries an authorization code. The login then follows asynchronously, so it
        // is awaited rather than asserted.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, weChatAnswer(BaseResp.ErrCode.ERR_OK, "wx-code-1")).setup().get()
        assertTrue(entry.isFinishing)
        robot.await("the WeChat login") { main.isLoggedIn }
        robot.awaitText("登录成功")
        assertTrue(server.userData(main.userSignature)!!.formal)
    }

    @Test
    fun logOutReturnsToTheHomeTabLoggedOut() {
        val robot = startLoggedOut()
        val token = robot.loginBySms("13800000003")
        robot.click("我的", exact = true)
        robot.clickDescription("设置")
        robot.awaitText("隐私政策")
        // The feedback entry is opened and tapped on the way to logging out; nothing is checked
        // about it beyond its text appearing.
        robot.click("我要反馈")
        robot.awaitText("请添加微信")
        robot.click("请添加微信")
        robot.click("退出登录")
        robot.await("the home tab") { robot.hasText("今日热文") && !robot.hasText("退出登录") }
        assertEquals(0, main.selectedTab)
        // Right after logging out, reading the signature can throw until a temporary one exists,
        // so the test polls through runCatching until the read succeeds.
        robot.await("a temporary signature") { runCatching { main.userSignature }.isSuccess }
        assertFalse(main.isLoggedIn)
        // Logging out keeps the account on the server, unlike the deletion in the next test.
        assertNotNull(server.userData(token))
        robot.click("我的", exact = true)
        robot.awaitText("登录后，体验完整功能")
    }

    @Test
    fun deletingTheAccountRemovesTheUsersDataOnTheServer() {
        val robot = startLoggedOut()
        val token = robot.loginBySms("13800000004")
        // Gives the user stored data first, so the deletion has more than the bare account to
        // remove.
        serverCall("POST", "api/user/v1/user/article/collect/save?article_id=1001", token)
        robot.click("我的", exact = true)
        robot.clickDescription("设置")
        robot.click("注销用户")
        // Cancelling the confirmation must leave the account untouched; only the second attempt
        // confirms the deletion.
        robot.clickInDialog("取消")
        assertNotNull(server.userData(token))

        robot.click("注销用户")
        robot.clickInDialog("注销用户")
        robot.await("the deletion") { server.userData(token) == null }
        robot.await("the home tab logged out") { !main.isLoggedIn && robot.hasText("今日热文") && !robot.hasText("退出登录") }
        assertEquals(0, main.selectedTab)
        assertNull(server.userData(token))
    }
}
