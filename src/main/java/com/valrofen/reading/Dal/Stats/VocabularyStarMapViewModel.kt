/*
 * Keeps vocabulary star-map statistics as Compose state and refreshes them from the stats
 * endpoint. A fetch reads the user signature, runs a blocking GET on the IO dispatcher, decodes
 * the body with networkJson and then assigns the fields on the Main dispatcher so Compose sees the
 * changes there. Each list is replaced only when the server's list has the expected length, so the
 * defaults stay otherwise. Any failure is printed and leaves the state unchanged.
 */
package com.valrofen.reading.Dal.Stats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.addDays
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class VocabularyStarMapViewModel {

    val client = OkHttpClient()

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later fetches can still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    companion object {
        var shared = VocabularyStarMapViewModel()
    }

    /**
     * Seven daily counts, matched index by index with dailyDate.
     */
    var dailyNewGraspWordCnt by mutableStateOf<List<Int>>(listOf(0, 0, 0, 0, 0, 0, 0))

    /**
     * Oldest day first and today last; computed once when the instance is built, so the dates do
     * not move forward while it lives.
     */
    var dailyDate: List<Date> = listOf(
        Date().addDays(-6),
        Date().addDays(-5),
        Date().addDays(-4),
        Date().addDays(-3),
        Date().addDays(-2),
        Date().addDays(-1),
        Date())

    var starMapCnt by mutableStateOf<List<Int>>(listOf(0, 0, 0, 0, 0, 0))

    var starMapWeeklyRiseCnt by mutableStateOf<List<Int>>(listOf(0, 0, 0, 0, 0, 0))

    /**
     * Five entries, matching the steps between the six levels counted in starMapCnt.
     */
    var levelRiseRequireDays by mutableStateOf<List<Int>>(listOf(1, 3, 6, 10, 15))

    fun init() {
        fetchUserVocabularyStarMap()
    }

    fun fetchUserVocabularyStarMap() {
        // The signature is read when the fetch is called, not when the request runs.
        val signature = MainViewModel.shared.userSignature

        scope.launch {
            try {
                val httpResponse = withContext(Dispatchers.IO) {
                    val req = Request.Builder()
                        .url("${requestDomain}api/stats/v1/vocabulary/star/map")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $signature")
                        .build()

                    client.newCall(req).execute()
                }

                // The response stays open until the UI state has been updated
                httpResponse.use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP error: ${resp.code}")
                    // A missing body is turned into an IOException so the catch below handles it.
                    val json = resp.body?.string() ?: throw IOException("Empty response")

                    val response = networkJson.decodeFromString(VocabularyStarMapResponse.serializer(), json)

                    withContext(Dispatchers.Main) {

                        val data = response.vocabularyStarMap

                        if (data.weekDailyGraspCnt != null && data.weekDailyGraspCnt.size == 7) {
                            dailyNewGraspWordCnt = data.weekDailyGraspCnt
                        }
                        if (data.levelStats != null && data.levelStats.size == 6) {
                            starMapCnt = data.levelStats
                        }
                        if (data.weeklyLevelRiseStats != null && data.weeklyLevelRiseStats.size == 6) {
                            // The first entry comes from VocabularyStatsViewModel instead of the
                            // server: server [9,4,2,1,0,0] with weeklyNewAcquiredCnt 12 gives
                            // [12,4,2,1,0,0].
                            starMapWeeklyRiseCnt = listOf(VocabularyStatsViewModel.shared.weeklyNewAcquiredCnt) + data.weeklyLevelRiseStats.drop(1)
                        }
                        if (data.levelRiseRequireDays.size == 5) {
                            levelRiseRequireDays = data.levelRiseRequireDays
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches HTTP-status, empty-body, network and decoding errors alike.
                println("fetchUserVocabularyStarMap failed: ${e.message}")
            }
        }
    }
}
