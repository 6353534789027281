/*
 * Sends and removes a user's saved sentence analysis on a server, and holds the analysis shown for
 * one sentence span. The span's position (article, paragraph, offsets) lives in plain fields,
 * while the analysis and the saved flag live in Compose state, so UI that reads those two
 * recomposes when they change. handleCollectStatus is the entry point: it chooses save or delete
 * from isCollected, and a ready flag blocks a second request until the first finishes. Requests
 * run through OkHttp on the IO dispatcher, and success is applied on the main dispatcher along
 * with the updateCollect callback.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SentenceAnalysisViewModel {
    /**
     * SupervisorJob keeps one failed request from cancelling the scope, so later taps can still
     * launch; Default is only the starting dispatcher, since each request switches to IO and then
     * Main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var isFullSize: Boolean
        get() = isFullSizeValue
        set(value) {
            isFullSizeValue = value
        }
    private var isFullSizeValue = false

    /**
     * Zero means no article is set; both requests return early on it without calling the server.
     */
    var articleID: Int
        get() = articleIDValue
        set(value) {
            articleIDValue = value
        }
    private var articleIDValue: Int = 0

    var paragraphIndex: Int
        get() = paragraphIndexValue
        set(value) {
            paragraphIndexValue = value
        }
    private var paragraphIndexValue: Int = 0

    /**
     * The two offsets plus paragraphIndex identify the span on the server; they are read when the
     * request body is built, so they must be set before handleCollectStatus is called.
     */
    var startOffset: Int
        get() = startOffsetValue
        set(value) {
            startOffsetValue = value
        }
    private var startOffsetValue: Int = 0

    var endOffset: Int
        get() = endOffsetValue
        set(value) {
            endOffsetValue = value
        }
    private var endOffsetValue: Int = 0

    private val client = OkHttpClient()

    /**
     * Backed by Compose state, so composables reading sentenceAnalysis recompose when a new
     * analysis is assigned.
     */
    private val sentenceAnalysisState: MutableState<SentenceAnalysis?> = mutableStateOf<SentenceAnalysis?>(null)
    var sentenceAnalysis: SentenceAnalysis?
        get() = sentenceAnalysisState.value
        set(value) {
            sentenceAnalysisState.value = value
        }

    private val isCollectedState: MutableState<Boolean> = mutableStateOf(false)
    var isCollected: Boolean
        get() = isCollectedState.value
        set(value) {
            isCollectedState.value = value
        }

    /**
     * Plain field, not observed by Compose; it is false while a save or delete is in flight, and
     * every path out of those methods sets it back to true.
     */
    var isReadyToChangeCollectedStatus = true

    /**
     * Called on the main dispatcher with the new saved state after a successful request; the
     * default does nothing.
     */
    var updateCollect: (Boolean) -> Unit = {}

    fun updateSentenceAnalysis(newSentenceAnalysis: SentenceAnalysis) {
        sentenceAnalysis = newSentenceAnalysis
    }

    private fun saveUserSentenceAnalysisCollect() {
        // Cleared first so a call arriving through handleCollectStatus is rejected while the
        // checks and request run.
        isReadyToChangeCollectedStatus = false
        val userFormalSignature = MainViewModel.shared.userFormalSignature
        // Without a signature there is no bearer token, so nothing is sent and the flag is
        // restored.
        if (userFormalSignature == null) {
            isReadyToChangeCollectedStatus = true
            return
        }
        if (sentenceAnalysis == null || articleID == 0) {
            isReadyToChangeCollectedStatus = true
            return
        }

        scope.launch {
            try {
                // execute() blocks, so the call runs on IO; the lambda's result is the Response
                // handed back to the coroutine.
                val response = withContext(Dispatchers.IO) {
                    // Create the JSON body
                    val jsonBody = buildJsonObject {
                        put("article_id", articleID)
                        put("paragraph_index", paragraphIndex)
                        put("start_offset", startOffset)
                        put("end_offset", endOffset)
                        // The analysis is serialized into a nested JSON element rather than a
                        // string, alongside the span fields.
                        put("sentence_analysis", Json.encodeToJsonElement(sentenceAnalysis))
                    }.toString()

                    val body = jsonBody.toRequestBody("application/json".toMediaType())

                    // Build the request
                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/sentence/collect/save")
                        .post(body)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${userFormalSignature}")
                        .build()

                    client.newCall(request).execute()
                }

                // use closes the response even when the status check below throws.
                response.use {
                    // A non-2xx code becomes an IOException caught below, so isCollected keeps its
                    // old value and updateCollect is not invoked.
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    // Update the collected status on the main thread after the network request completes
                    withContext(Dispatchers.Main) {
                        isCollected = true
                        isReadyToChangeCollectedStatus = true
                        updateCollect(true)
                    }
                }
            } catch (e: Exception) {
                // Restores the ready flag on any failure, including network errors from execute(),
                // so the user can retry.
                isReadyToChangeCollectedStatus = true
                println("saveUserSentenceAnalysisCollect failed: ${e.message}")
            }
        }
    }

    private fun deleteUserSentenceAnalysisCollect() {
        isReadyToChangeCollectedStatus = false
        val userFormalSignature = MainViewModel.shared.userFormalSignature
        if (userFormalSignature == null) {
            isReadyToChangeCollectedStatus = true
            return
        }
        if (sentenceAnalysis == null || articleID == 0) {
            isReadyToChangeCollectedStatus = true
            return
        }

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // Create the JSON body
                    val jsonBody = buildJsonObject {
                        // The delete request carries only the span fields in its body, with no
                        // analysis, and on success it clears isCollected.
                        put("article_id", articleID)
                        put("paragraph_index", paragraphIndex)
                        put("start_offset", startOffset)
                        put("end_offset", endOffset)
                    }.toString()

                    val body = jsonBody.toRequestBody("application/json".toMediaType())

                    // Build the request
                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/sentence/collect/delete")
                        .delete(body)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${userFormalSignature}")
                        .build()

                    client.newCall(request).execute()
                }

                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    // Update the collected status on the main thread after the network request completes
                    withContext(Dispatchers.Main) {
                        isCollected = false
                        isReadyToChangeCollectedStatus = true
                        updateCollect(false)
                    }
                }
            } catch (e: Exception) {
                isReadyToChangeCollectedStatus = true
                println("saveUserSentenceAnalysisCollect failed: ${e.message}")
            }
        }
    }

    fun handleCollectStatus() {
        // Ignores taps while a request is pending. Example: with isCollected false, a tap starts a
        // save and a second tap before it returns is dropped; after a 2xx response isCollected is
        // true, so the next tap deletes.
        if (!isReadyToChangeCollectedStatus) return
        if (!isCollected) {
            saveUserSentenceAnalysisCollect()
        } else {
            deleteUserSentenceAnalysisCollect()
        }
    }

    fun fetchSentenceAnalysis() {
        // Builds a fixed analysis of one sentence in code: one main clause, two modifiers, a
        // five-part split numbered 1 to 5, plus a translation and a summary.
        val mockData = SentenceAnalysis(
            mainClauses = listOf(
                MainClause(
                    trunk = "The site connects clients to professionals",
                    subject = "The site",
                    predicate = "connects",
                    `object` = "clients to professionals"
                )
            ),
            modifiersAndClauses = listOf(
                ModifierOrClause(
                    pattern = "定语从句",
                    content = "who manage most of the design process online",
                    function = "修饰“professionals”，说明这些专业人士的工作方式。"
                ),
                ModifierOrClause(
                    pattern = "方式状语",
                    content = "using Havenly’s site to host video consultations and chats, exchange measurements and mood boards, or share new floor plans and links to products",
                    function = "修饰定语从句或整个主句，说明专业人士如何在线管理设计过程。"
                )
            ),
            sentenceSplit = listOf(
                SentenceSplitPart(
                    text = "The site",
                    type = "主语",
                    typeNumber = 1
                ),
                SentenceSplitPart(
                    text = "connects",
                    type = "谓语谓语谓语谓语谓语",
                    typeNumber = 2
                ),
                SentenceSplitPart(
                    text = "clients to professionals",
                    type = "宾语",
                    typeNumber = 3
                ),
                SentenceSplitPart(
                    text = "who manage most of the design process online,",
                    type = "定语从句",
                    typeNumber = 4
                ),
                SentenceSplitPart(
                    text = "using Havenly’s site to host video consultations and chats, exchange measurements and mood boards, or share new floor plans and links to products.",
                    type = "方式状语",
                    typeNumber = 5
                )
            ),
            translate = "该网站将客户与专业人士连接起来，这些专业人士在线管理大部分设计过程，使用Havenly的网站来主持视频咨询和聊天、交换测量数据和情绪板，或分享新的平面图和产品链接。",
            summary = Summary(
                sentencePattern = "主句 + 定语从句 + 方式状语(含长并列结构)",
                hardPoint = "核心难点在于理解方式状语 using... 的修饰对象和并列结构。它修饰定语从句中的 manage，说明专业人士如何在线工作；并列结构 to host..., exchange..., or share... 描述了使用网站的具体方式，需注意逻辑层次。"
            )
        )

        // Assigning through the property writes the Compose state, so views showing the analysis
        // update.
        sentenceAnalysis = mockData
    }
}
