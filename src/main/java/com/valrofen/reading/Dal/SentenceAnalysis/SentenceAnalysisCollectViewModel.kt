/*
 * Loads a user's saved sentence analyses one page at a time from the server and keeps them in a
 * Compose state list for display. A fetch reads the sign-in token, requests the current page on
 * the IO dispatcher, decodes the JSON, and then appends the results on the main thread. The page
 * number, the ready flag and the refresh counter together make up the paging state. A refresh
 * clears this state and starts again from the first page. A preview method fills the list with
 * sample data and makes no request.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import androidx.compose.runtime.mutableStateListOf
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class SentenceAnalysisCollectViewModel {
    /**
     * The next page to request, counted from 1. It goes up by one only after a non-empty page has
     * been added.
     */
    var page = 1
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0

    val client = OkHttpClient()
    /**
     * With SupervisorJob, one failed child coroutine does not cancel the scope, so later fetches
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * This is a snapshot state list, so changes to it redraw the Compose UI that reads it. For
     * that reason it is only changed on the main dispatcher.
     */
    var sentenceAnalysisCollect: MutableList<SentenceAnalysisCollect> = mutableStateListOf()
    /**
     * Set false when a fetch starts. Only a successful, non-empty, current page sets it back to
     * true, so it stays false after a failure, after an empty page, or after a dropped response.
     */
    var isReadyToFetch = true

    companion object {
        /**
         * A single instance created once, so the list and page survive for as long as the process
         * runs.
         */
        val shared = SentenceAnalysisCollectViewModel()
    }

    fun fetchSentenceAnalysisCollect(){
        // With no signature, the method returns before the flag or the page changes.
        val userFormalSignature = MainViewModel.shared.userFormalSignature ?: return
        isReadyToFetch = false
        // Captured before launch. For example, if a refresh runs while page 3 is loading, the
        // counter goes from 0 to 1, and the page 3 result is dropped at the check on the main
        // thread.
        val requestRefreshCount = refreshCount

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/sentence/collect/page?page=${page}")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${userFormalSignature}")
                        .build()

                    client.newCall(request).execute()
                }

                // The use block closes the response, and its body, on every path, including the
                // thrown errors.
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        val errorBody =
                            resp.body?.string() // Capture the response body for error details
                        throw IOException("HTTP error: ${resp.code}, Body: $errorBody")
                    }

                    val responseBody =
                        resp.body?.string() ?: throw IOException("Empty response")


                    val decodedData =
                        networkJson.decodeFromString<SentenceAnalysisCollectResponse>(responseBody)

                    withContext(Dispatchers.Main) {
                        if (requestRefreshCount != refreshCount) return@withContext
                        // An empty page does not advance the page or restore the flag, which ends
                        // paging.
                        if(decodedData.collects.isEmpty()) return@withContext

                        sentenceAnalysisCollect.addAll(decodedData.collects)
                        page += 1
                        isReadyToFetch = true
                    }
                }
            } catch (e: Exception) {
                // Network, HTTP and decoding errors are all caught here, and the page and the list
                // are left unchanged.
                println("fetchSentenceAnalysisCollect failed: ${e.message}")
            }
        }
    }

    fun refreshAndFetchSentenceAnalysisCollect(){
        // Raised before the list is cleared, so any request still in flight sees a stale count and
        // does not add to the new list.
        refreshCount += 1
        sentenceAnalysisCollect.clear()
        page = 1
        fetchSentenceAnalysisCollect()
    }

    /**
     * Appends 20 copies of one sample entry without clearing the list. Page and flag are not
     * touched.
     */
    fun fetchSentenceAnalysisCollectPreview(){
        for(i in 0 until 20){
            sentenceAnalysisCollect.add(
                SentenceAnalysisCollect(
                    1000001,
                    1,
                    0,
                    128,
                    SentenceAnalysis(
                        listOf(
                            MainClause(
                                "The site connects clients to professionals",
                                "The site",
                                "connects",
                                "clients to professionals"
                            )
                        ),
                        listOf(
                            ModifierOrClause(
                                "定语从句",
                                "who manage most of the design process online",
                                "修饰“professionals”，说明这些专业人士的工作方式。"
                            ),
                            ModifierOrClause(
                                "方式状语",
                                "using Havenly’s site to host video consultations and chats, exchange measurements and mood boards, or share new floor plans and links to products",
                                "修饰定语从句或整个主句，说明专业人士如何在线管理设计过程。"
                            )
                        ),
                        listOf(
                            SentenceSplitPart("The site", "主语", 1),
                            SentenceSplitPart("connects", "谓语谓语谓语谓语谓语", 2),
                            SentenceSplitPart("clients to professionals", "宾语", 3),
                            SentenceSplitPart("who manage most of the design process online,", "定语从句", 4),
                            SentenceSplitPart("using Havenly’s site to host video consultations and chats, exchange measurements and mood boards, or share new floor plans and links to products.", "方式状语", 5)
                        ),
                        "该网站将客户与专业人士连接起来，这些专业人士在线管理大部分设计过程，使用Havenly的网站来主持视频咨询和聊天、交换测量数据和情绪板，或分享新的平面图和产品链接。",
                        Summary(
                            "主句 + 定语从句 + 方式状语(含长并列结构)",
                            "核心难点在于理解方式状语 using... 的修饰对象和并列结构。它修饰定语从句中的 manage，说明专业人士如何在线工作；并列结构 to host..., exchange..., or share... 描述了使用网站的具体方式，需注意逻辑层次。"
                        )
                    ),
                    "2025-12-08T14:00:30Z"
                )
            )
        }
    }
}
