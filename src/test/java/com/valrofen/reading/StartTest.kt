/*
 * Launches MainActivity and checks that the cover shows first. Once the app is ready, it checks
 * the home page, the four tabs and that the held signature is known to the server.
 */
package com.valrofen.reading

import com.valrofen.reading.Dal.MainViewModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun coverThenTabsAndHomeFromServer() {
        val app = AppRobot.launch(MainActivity::class.java)
        // A single idle leaves the cover on screen for the first check.
        app.idle()
        assertTrue("cover first", app.hasText("English Reading"))
        app.waitUntil("the signature and the home page") { MainViewModel.shared.isReady && app.hasText("今日热文") }
        listOf("主页", "短文", "生词", "我的").forEach { assertTrue(it, app.hasText(it)) }
        // The temporary signature the app holds is one the server issued.
        assertTrue(AppRobot.server.userData(MainViewModel.shared.userSignature) != null)
    }
}
