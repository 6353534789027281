/*
 * Holds the user's weekly reading statistics as Compose state and loads them from the server.
 * fetchUserReadingStatics runs a GET on the IO dispatcher and decodes the body. On the main
 * dispatcher it then stores the result and calls userReadingStaticsToData, which rebuilds the
 * daily time and count lists. recordData is the series a screen reads, and the two show methods
 * switch it between those lists.
 */
package com.valrofen.reading.Dal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Common.requestDomain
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

class UserInfoModel {
    companion object {
        val shared = UserInfoModel()
    }
    private val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Starts as two lists of seven zeros and two zero numbers, so there is a full week of values
     * before any fetch.
     */
    var userReadingStatics: UserReadingStatics by mutableStateOf(
        UserReadingStatics(
            listOf(0,0,0,0,0,0,0),
            listOf(0,0,0,0,0,0,0),
            0,
            0
        )
    )
    var readingTimeData: MutableList<RecordData> = mutableStateListOf()
    var readingCntData: MutableList<RecordData> = mutableStateListOf()
    /**
     * Default series of seven zero points, dated from six days ago up to today.
     */
    var recordData by mutableStateOf(
        listOf(
            RecordData(date = Date().addDays(-6), value = 0),
            RecordData(date = Date().addDays(-5), value = 0),
            RecordData(date = Date().addDays(-4), value = 0),
            RecordData(date = Date().addDays(-3), value = 0),
            RecordData(date = Date().addDays(-2), value = 0),
            RecordData(date = Date().addDays(-1), value = 0),
            RecordData(date = Date(), value = 0)
        )
    )

    fun fetchUserReadingStatics() {
        // Without a signature the fetch is skipped, with no error and no state change.
        val userFormalSignature = MainViewModel.shared.userFormalSignature ?: return
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url(requestDomain + "api/user/v1/user/read/statics")
                            .get()
                            .header("Content-Type", "application/json")
                            .header("Authorization", "Bearer $userFormalSignature")
                            .build()
                    ).execute()
                }
                response.use {
                    // Non-2xx statuses and a missing body become IOExceptions, which are caught
                    // below, so earlier state stays as it was.
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")

                    val body = it.body?.string() ?: throw IOException("Empty response")
                    val decodedResponse = networkJson.decodeFromString<UserReadingStaticsResponse>(body)
                    withContext(Dispatchers.Main) {
                        userReadingStatics = decodedResponse.userReadingStatics
                        userReadingStaticsToData()
                    }
                }
            } catch (e: Exception) {
                println("fetchUserReadingStatics failed: ${e.message}")
            }
        }    
    }

    fun userReadingStaticsToData() {
        readingTimeData.clear()
        // Index i is dated i - 6 days from now, so with seven values index 0 is six days ago and
        // index 6 is today.
        userReadingStatics.readingTimeDaily.forEachIndexed { index, value ->
            readingTimeData.add(RecordData(date = Date().addDays(-6 + index), value = value))
        }
        readingCntData.clear()
        userReadingStatics.readCntDaily.forEachIndexed { index, value ->
            readingCntData.add(RecordData(date = Date().addDays(-6 + index), value = value))
        }
        // Only a seven-entry list replaces recordData, and recordData then refers to that same
        // list object.
        if (readingTimeData.size == 7) {
            recordData = readingTimeData
        }
    }

    fun showReadingTimeData() {
        if (readingTimeData.size == 7) {
            recordData = readingTimeData
        }
    }
    /**
     * Does nothing until the count list holds exactly seven points.
     */
    fun showReadingCntData() {
        if (readingCntData.size == 7) {
            recordData = readingCntData
        }
    }

}

fun Date.addDays(days: Int): Date {
    // 24L makes the product a Long, so large day counts do not overflow Int; for example, -6 gives
    // -518,400,000 ms.
    return Date(this.time + days * 24L * 60 * 60 * 1000)
}
