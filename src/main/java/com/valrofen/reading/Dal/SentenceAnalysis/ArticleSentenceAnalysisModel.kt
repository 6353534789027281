/*
 * Holds the sentence parses and the user's collected sentences for one article in a single shared
 * instance that the UI observes. initialize empties both collections and starts two independent
 * fetches on the background scope. Each fetch runs its blocking request on the IO dispatcher,
 * decodes the JSON, and writes into Compose state on the Main dispatcher. A failed fetch is only
 * printed, and its collection keeps what it held. The check and update methods read and edit the
 * collected list locally; no request here sends those edits.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.OkHttpClient
import okhttp3.Request

class ArticleSentenceAnalysisModel {

    companion object {
        /**
         * Every caller uses this one instance, so loading another article replaces what the
         * previous screen held.
         */
        val shared = ArticleSentenceAnalysisModel()
    }

    internal val client = OkHttpClient()

    // CoroutineScope that allows multiple coroutines to run concurrently
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Both collections are Compose snapshot state, so composables that read them recompose when
     * entries change.
     */
    var sentenceAnalysisMap: MutableMap<String, List<SentenceAnalysisWithIndexRange>> = mutableStateMapOf()
    var sentenceAnalysisCollect: MutableList<SentenceAnalysisCollect> = mutableStateListOf()

    fun initialize(articleId: Int) {
        // The shared model holds one article at a time, so the previous article's entries go.
        sentenceAnalysisMap.clear()
        sentenceAnalysisCollect.clear()
        // The two requests run concurrently and finish in either order, so the map and the list
        // fill independently.
        fetchArticleSentenceParse(articleId)
        fetchArticleSentenceAnalysisCollect(articleId)
    }

    fun fetchArticleSentenceParse(articleId: Int){
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                // execute blocks the calling thread, which is why the call is moved onto the IO
                // dispatcher.
                val response = withContext(Dispatchers.IO)  {
                    val request = Request.Builder()
                        .url("${requestDomain}api/article/v1/article/sentence/parse?article_id=${articleId}")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()

                    client.newCall(request).execute()
                }

                // use closes the response even when one of the checks below throws.
                response.use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }
                    // A missing body becomes an IOException, which the catch below prints like any
                    // other failure.
                    val body = response.body?.string() ?: throw IOException("Empty response")
                    val decodedData = networkJson.decodeFromString<ArticleSentenceParseResponse>(body)
                    // Writes to the state objects happen on Main, where the UI reads them.
                    withContext(Dispatchers.Main) {
                        // Keys already in the map are overwritten and other keys stay, so repeated
                        // fetches merge rather than replace.
                        for ((key, value) in decodedData.sentenceParseHolder.sentenceParses) {
                            sentenceAnalysisMap[key] = value
                        }
                    }

                }
            } catch (e: Exception) {
                println("fetchUserArticleSentenceAnalysis failed: ${e.message}")
            }
        }
    }

    fun fetchArticleSentenceAnalysisCollect(articleId: Int){
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO)  {
                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/sentence/collect/by/article?article_id=${articleId}")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()

                    client.newCall(request).execute()
                }

                response.use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }
                    val body = response.body?.string() ?: throw IOException("Empty response")
                    val decodedData = networkJson.decodeFromString<ArticleSentenceAnalysisCollectResponse>(body)

                    withContext(Dispatchers.Main) {
                        // Entries are appended to what the list already holds, which initialize
                        // empties.
                        for (collect in decodedData.collects){
                            sentenceAnalysisCollect.add(collect)
                        }
                    }
                }
            } catch (e: Exception) {
                println("fetchArticleSentenceAnalysisCollect failed: ${e.message}")
            }
        }
    }

    /**
     * A sentence is identified by paragraph index plus both offsets; for example, an entry (3, 10,
     * 25) matches a check for (3, 10, 25) but not one for (3, 10, 24). articleId is not compared.
     */
    fun checkSentenceAnalysisCollect(pIndex: Int, startOffset: Int, endOffset: Int): Boolean {
        for (collect in sentenceAnalysisCollect){
            if (collect.paragraphIndex == pIndex && collect.startOffset == startOffset && collect.endOffset == endOffset){
                return true
            }
        }
        return false
    }

    fun updateSentenceAnalysisCollect(isCollect: Boolean, articleId: Int, pIndex: Int, startOffset: Int, endOffset: Int) {
        if (isCollect) {
            // No duplicate check is made, so adding the same range twice stores two entries.
            sentenceAnalysisCollect.add(SentenceAnalysisCollect(articleId, pIndex, startOffset, endOffset,null,""))
        } else {
            // Removes every entry with this range, including duplicates, whatever their articleId.
            sentenceAnalysisCollect.removeIf { it.paragraphIndex == pIndex && it.startOffset == startOffset && it.endOffset == endOffset}
        }
    }
}
