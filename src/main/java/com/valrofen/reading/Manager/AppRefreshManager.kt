/*
 * Refreshes today's articles only when more than one hour has passed since the previous call.
 * lastCheckTime starts when the object is first used and is reset on every call, so the hour
 * counts from the last call, not from the last refresh.
 */
package com.valrofen.reading.Manager

import com.valrofen.reading.Dal.Article.ArticlesTodayViewModel

object AppRefreshManager {
    private var lastCheckTime: Long = System.currentTimeMillis()
    private const val REFRESH_INTERVAL: Long = 60 * 60 * 1000L // 1小时（毫秒）

    fun refreshIfNeed() {
        val now = System.currentTimeMillis()
        val elapsed = now - lastCheckTime

        if (elapsed > REFRESH_INTERVAL) {
            ArticlesTodayViewModel.shared.refresh()
        }
        lastCheckTime = now
    }
}
