/*
 * Launches MainActivity and captures two states: the cover right after the first idle, and the
 * main view once the signature is ready and 今日热文 shows. It prints each screen's texts and writes a
 * PNG of each.
 */
package com.valrofen.reading

import com.valrofen.reading.Dal.MainViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not a test): starts the stand-in server, launches MainActivity
 * under Robolectric, prints what the cover and then the main view show and writes PNGs of both
 * under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("stand-in server: ${AppRobot.server.baseUrl}")
        val app = AppRobot.launch(MainActivity::class.java)
        // Only a single idle runs before the shot, so the first screenshot still shows the cover.
        app.idle()
        app.screenshot(File("target/screen-cover.png"))
        println("cover: ${app.texts()}")
        app.waitUntil("the main view") { MainViewModel.shared.isReady && app.hasText("今日热文") }
        // A first start asks for consent to the privacy policy, as it would on a phone.
        if (MainViewModel.shared.isShowPrivacyView) app.click("同意", exact = true)
        // Idles further so the second shot shows the main view after any consent tap.
        app.idle(500)
        app.screenshot(File("target/screen-main.png"))
        println("main view: ${app.texts()}")
        println("screens written to target/screen-cover.png and target/screen-main.png")
    }
}
