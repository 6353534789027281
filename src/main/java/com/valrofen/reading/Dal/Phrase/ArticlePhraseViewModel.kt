/*
 * Fetches an article's phrase lists over HTTP and merges them into observable Compose state.
 * fetchArticlePhrase reads the user signature, runs the blocking request on the IO dispatcher
 * inside a background scope, decodes the JSON body and writes each keyed list into phrases on the
 * main dispatcher. pIndex and articleID wrap Compose int state so that reads are tracked, but
 * nothing in this class changes them.
 */
package com.valrofen.reading.Dal.Phrase

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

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

class ArticlePhraseViewModel {
    val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later fetches can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keys come from the response's phraseHolder; entries from earlier fetches stay, and a
     * repeated key is overwritten by the newest list.
     */
    var phrases: SnapshotStateMap<String, List<Phrase>> = mutableStateMapOf()

    private val pIndexState: MutableIntState = mutableIntStateOf(0)
    var pIndex: Int
        get() = pIndexState.intValue
        set(value) { pIndexState.intValue = value }

    private val articleIDState: MutableIntState = mutableIntStateOf(0)
    var articleID: Int
        get() = articleIDState.intValue
        set(value) { articleIDState.intValue = value }

    fun fetchArticlePhrase(id: Int) {
        // The signature is read once, when the call is made, before the coroutine starts.
        val signature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("${requestDomain}api/article/v1/article/phrase?article_id=${id}")
                            .get()
                            .header("Content-Type", "application/json")
                            .header("Authorization", "Bearer $signature")
                            .build()
                    ).execute()
                }

                // use closes the response on every path, including the errors thrown just below.
                response.use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP error: ${resp.code}")
                    val responseBody = resp.body?.string() ?: throw IOException("Empty response")

                    val decoded = networkJson.decodeFromString<ArticlePhraseResponse>(responseBody)

                    // Snapshot state is changed only on the main dispatcher, after decoding
                    // finishes in the background.
                    withContext(Dispatchers.Main) {
                        decoded.articlePhrase.phraseHolder.forEach { (k, v) ->
                            phrases[k] = v
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, whether network, non-2xx status, missing body or bad JSON, is only
                // printed, and phrases keeps its previous contents.
                println("fetchArticlePhrase failed: ${e.message}")
            }
        }
    }

}
