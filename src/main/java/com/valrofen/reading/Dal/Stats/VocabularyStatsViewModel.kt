/*
 * Holds vocabulary statistics for display, fetched over HTTP and staged before the counts the UI
 * observes change. fetchUserVocabularyStats decodes the response on a background scope. It writes
 * the word lists and two secondary counts straight away, but puts three headline counts into their
 * "New" fields and sets isWaitToChangeCnt. init or updateWordsCnt later copies those staged values
 * into the observed counts, which can start the arrow animation. updateWordsToShowIndex cycles a
 * per-list index through each word list, and every successful fetch first resets those indices.
 */
package com.valrofen.reading.Dal.Stats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Util.networkJson

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class VocabularyStatsViewModel {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later fetches
     * and timers still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // 單例部分
    companion object {
        // reset replaces this instance, so a caller that kept the old reference keeps reading the
        // old state.
        var shared = VocabularyStatsViewModel()
    }
    
    var playArrowsAnim by mutableStateOf(false)
    var isFetchedForStart = false
    /**
     * The observed count and its "New" twin: a fetch writes only the twin, and the screen changes
     * only when updateWordsCnt copies it over.
     */
    var weeklyNewAcquiredCnt by mutableIntStateOf(0)
    var weeklyNewAcquiredCntNew = 0
    
    var weeklyFortifiedCnt by mutableIntStateOf(0)
    var weeklyFortifiedCntNew = 0
    
    var totalGraspCnt by mutableIntStateOf(0)
    var totalGraspCntNew = 0
    
    var weeklyGraspCnt by mutableIntStateOf(0)
    var totalAlmostGraspCnt by mutableIntStateOf(0)
    
    var weeklyNewAcquiredWordsIndex by mutableIntStateOf(0)
    var weeklyFortifiedWordsIndex by mutableIntStateOf(0)
    var totalGraspWordsIndex by mutableIntStateOf(0)

    var weeklyNewlyAcquiredWords by mutableStateOf<List<String>>(emptyList())
    var weeklyFortifiedWords by mutableStateOf<List<String>>(emptyList())
    var totalGraspWords by mutableStateOf<List<String>>(emptyList())
    /**
     * Set by a fetch or the preview and cleared by updateWordsCnt; init reads it to decide whether
     * staged counts are still waiting to be shown.
     */
    var isWaitToChangeCnt = false

    /**
     * The first call only starts an asynchronous fetch, so its counts appear on a later call.
     * isFetchedForStart is set only after a successful fetch, so a failed one is tried again on
     * the next call.
     */
    fun init() {
        playArrowsAnim = false
        if (!isFetchedForStart) {
            fetchUserVocabularyStats(true)
        } else if (isWaitToChangeCnt) {
            updateWordsCnt()
        }
    }

    fun updateWordsToShowIndex() {
        // 各列表循環切換到下一個單字
        if (weeklyNewlyAcquiredWords.isNotEmpty()) {
            // Wraps around: with 3 words, index 2 becomes (2 + 1) % 3 = 0. The emptiness check
            // avoids % 0, which would throw.
            weeklyNewAcquiredWordsIndex = (weeklyNewAcquiredWordsIndex + 1) % weeklyNewlyAcquiredWords.size
        }
        if (weeklyFortifiedWords.isNotEmpty()) {
            weeklyFortifiedWordsIndex = (weeklyFortifiedWordsIndex + 1) % weeklyFortifiedWords.size
        }
        if (totalGraspWords.isNotEmpty()) {
            totalGraspWordsIndex = (totalGraspWordsIndex + 1) % totalGraspWords.size
        }
    }

    fun updateWordsCnt() {
        // The animation starts only when the fortified count grows, for example 20 shown and 29
        // staged; an equal or smaller value leaves it off.
        if (weeklyFortifiedCntNew > weeklyFortifiedCnt) {
            playArrowsAnim = true
        }
        weeklyNewAcquiredCnt = weeklyNewAcquiredCntNew
        weeklyFortifiedCnt = weeklyFortifiedCntNew
        totalGraspCnt = totalGraspCntNew
        isWaitToChangeCnt = false

        // 延遲 3000ms 後停止 playArrowsAnim
        scope.launch {
            // Each call starts its own timer, and the timer clears the flag after 3000 ms even if
            // the flag was never set.
            delay(3000)
            playArrowsAnim = false
        }
    }

    private val client = OkHttpClient()

    fun fetchUserVocabularyStats(isFetchAll: Boolean) {
        // The signature is read when the method is called, before the coroutine starts.
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                // execute blocks the thread, so the call runs on the IO dispatcher.
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(requestDomain + "api/stats/v1/stats/vocabulary?is_fetch_all=$isFetchAll")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    client.newCall(request).execute()
                }
                response.use {
                    // A non-2xx status, a missing body or a decoding failure ends up in the catch
                    // below, which only prints, so no state changes.
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    val body = it.body?.string() ?: throw IOException("Empty response")

                    val decoded = networkJson.decodeFromString(VocabularyStatsResponse.serializer(), body)

                    withContext(Dispatchers.Main) {
                        // The indices go back to 0 before the lists are replaced, so an old index
                        // can't point past the end of a shorter new list.
                        resetWordsIndex()
                        // 根据响应更新各项统计数据
                        weeklyNewAcquiredCntNew = decoded.vocabularyStats.weeklyNewlyAcquiredCnt
                        // A partial fetch (isFetchAll false) or a negative value keeps the staged
                        // value. The weekly newly acquired count is always taken as sent.
                        weeklyFortifiedCntNew = if (isFetchAll && decoded.vocabularyStats.weeklyFortifiedCnt >= 0)
                            decoded.vocabularyStats.weeklyFortifiedCnt else weeklyFortifiedCntNew
                        totalGraspCntNew = if (isFetchAll && decoded.vocabularyStats.totalGraspCnt >= 0)
                            decoded.vocabularyStats.totalGraspCnt else totalGraspCntNew
                        weeklyGraspCnt = if (isFetchAll && decoded.vocabularyStats.weeklyGraspCnt >= 0)
                            decoded.vocabularyStats.weeklyGraspCnt else weeklyGraspCnt
                        totalAlmostGraspCnt = if (isFetchAll && decoded.vocabularyStats.totalAlmostGraspCnt >= 0)
                            decoded.vocabularyStats.totalAlmostGraspCnt else totalAlmostGraspCnt
                        // A list the response leaves out (null) keeps the current one.
                        weeklyNewlyAcquiredWords = decoded.vocabularyStats.weeklyNewlyAcquiredWords ?: weeklyNewlyAcquiredWords
                        weeklyFortifiedWords = decoded.vocabularyStats.weeklyFortifiedWords ?: weeklyFortifiedWords
                        totalGraspWords = decoded.vocabularyStats.totalGraspWords ?: totalGraspWords
                        isWaitToChangeCnt = true
                        isFetchedForStart = true
                    }
                }
            } catch (e: Exception) {
                println("fetchUserVocabularyStats failed: ${e.message}")
            }
        }
    }

    /**
     * Fills the staged and direct fields with fixed sample values without a network call. The
     * counts still appear only after updateWordsCnt.
     */
    fun fetchUserVocabularyStatsPreview() {
        // 预览用的示例数据
        weeklyNewAcquiredCntNew = 253
        weeklyFortifiedCntNew = 29
        totalGraspCntNew = 1023
        weeklyGraspCnt = 21
        totalAlmostGraspCnt = 147
        weeklyNewlyAcquiredWords = listOf("conscientiousness")
        weeklyFortifiedWords = listOf("conscientiousness")
        totalGraspWords = listOf("conscientiousness")
        isWaitToChangeCnt = true
        isFetchedForStart = true
    }

    fun resetWordsIndex() {
        weeklyNewAcquiredWordsIndex = 0
        weeklyFortifiedWordsIndex = 0
        totalGraspWordsIndex = 0
    }

    fun reset() {
        shared = VocabularyStatsViewModel()
    }

}
