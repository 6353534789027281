/*
 * Launches TestActivity and checks its sample in English and Chinese. It also checks that the ad
 * SDK reports ready and that a refreshed native express ad is delivered.
 */
package com.valrofen.reading

import com.valrofen.reading.Manager.ADManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    @Test
    fun startsAdsAndShowsTheSample() {
        val app = AppRobot.launch(TestActivity::class.java)
        app.waitForText("This is a long test")
        assertTrue(app.hasText("这是一个很长的测试"))
        assertTrue("the ad SDK started", ADManager.shared.isGDTReady)
        ADManager.shared.refreshNativeExpressAd()
        // The idle lets the ad callback run on the main looper before the flag is checked.
        app.idle()
        assertTrue("an ad was delivered", ADManager.shared.isNativeExpressADReady)
    }
}
