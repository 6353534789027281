/*
 * Counts reading seconds for the current article on a background coroutine and reports them to the
 * server over HTTP. startTracking increments readingTime once a second and sends a time report
 * each time the count reaches a multiple of 60. stopTracking cancels that loop, and resetTracker
 * also zeroes the count and re-arms finishReading. finishReading sends a one-time completion
 * request for articleId once more than 60 seconds have been read. Both requests read the signature
 * from MainViewModel.shared when called, and they log failures instead of throwing.
 */
package com.valrofen.reading.Dal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Common.requestDomain
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ReadingTimeTracker {
    /**
     * Compose state, so UI that reads it recomposes on each tick; only resetTracker sets it back
     * to 0.
     */
    var readingTime by mutableIntStateOf(0)
    /**
     * Guards finishReading so the completion request goes out at most once until resetTracker
     * clears it.
     */
    var isReadingFinishedRecord: Boolean = false
    var articleId by mutableIntStateOf(0)
    private var timer: Job? = null
    val client = OkHttpClient()

    /**
     * SupervisorJob keeps one failed request from cancelling the timer or the other requests.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    companion object {
        val shared = ReadingTimeTracker()
    }

    fun startTracking() {
        timer = scope.launch {
            while (isActive) {
                delay(1000)
                readingTime++
                // Report once per full minute of reading
                if (readingTime % 60 == 0) {
                    reportReadingTime()
                }
            }
        }
    }

    fun stopTracking() {
        timer?.cancel()
    }

    fun resetTracker() {
        stopTracking()
        readingTime = 0
        isReadingFinishedRecord = false
    }

    private fun reportReadingTime() {
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val url = requestDomain + "api/user/v1/user/read/time/add"
                    val request = Request.Builder()
                            .url(url)
                            .get()
                            .header("Content-Type", "application/json")
                            .header("Authorization", "Bearer $userSignature")
                            .build()
                    client.newCall(request).execute()
                }
                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                }
            } catch (e: Exception) {
                println("reportReadingTime: ${e.message}")
            }
        }
    }

    fun finishReading() {
        // Needs strictly more than 60 seconds: at readingTime 60 this returns, and at 61 the
        // request is sent.
        if (isReadingFinishedRecord || readingTime <= 60) return
        // Set before the request is launched, so a failed request is not retried by a later call.
        isReadingFinishedRecord = true
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val url = requestDomain + "api/user/v1/user/read/cnt/add?article_id=${articleId}"
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    client.newCall(request).execute()
                }
                // use closes the response even when the status check throws; a non-2xx code
                // becomes an IOException that is caught below.
                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                }
            } catch (e: Exception) {
                println("finishReading: ${e.message}")
            }
        }
    }
}
