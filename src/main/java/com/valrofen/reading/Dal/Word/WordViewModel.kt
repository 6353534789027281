/*
 * Fetches word details and in-context translations from the server and changes a word's collected
 * and highlighted status, exposing the results as Compose state. Every request runs in a coroutine
 * on a background scope, makes the blocking OkHttp call on the IO dispatcher, and writes state on
 * the Main dispatcher only after a successful response. handleCollectStatus needs a finished word
 * fetch first, because it takes the phrase from wordInfo. A save also sends whatever
 * wordInfoInContext and wordInArticle hold when the request is built. Failures are only printed,
 * and state keeps its previous values.
 */
package com.valrofen.reading.Dal.Word

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Util.networkJson

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WordViewModel : IWordViewModel {
    val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later requests still
     * launch; each launch also catches its own exceptions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Null until the first successful fetch; handleCollectStatus returns early while it is null.
     */
    override var wordInfo: WordInfo? by mutableStateOf(null)
    /**
     * Only ever set to true in this class, so after the first successful fetch it stays true
     * across later fetches.
     */
    override var isFetchFinished by mutableStateOf(false)
    override var wordInfoInContext by mutableStateOf("")
    override var isCollected by mutableStateOf(false)
    /**
     * A plain field, not Compose state, so writing it triggers no recomposition. It is sent as
     * word_in_article only when a word is saved.
     */
    override var wordInArticle: String = ""
    /**
     * Set to true as soon as fetchWordInfoV2 is called and flipped by toggleIsHighlight only after
     * the server answers with success.
     */
    override var isHighlight by mutableStateOf(false)
    override var isShowSelf by mutableStateOf(true)

    override fun fetchWordInfo(word: String) {
        // requestDomain is a mutable top-level var, so the URL uses whatever base address it holds
        // at call time.
        fetchWordInfoByUrl("${requestDomain}api/word/v1/word/info?word=${word}")
    }

    /**
     * The server also records the word in the search history and highlights it in the article.
     */
    override fun fetchWordInfoV2(word: String, articleId: Int, pIndex: Int, wIndex: Int) {
        fetchWordInfoByUrl("${requestDomain}api/word/v1/word/info/v2?word=${word}&article_id=${articleId}&paragraph_index=${pIndex}&word_index=${wIndex}")
        // Set before the request completes, so it is true even if the fetch then fails.
        isHighlight = true
    }

    private fun fetchWordInfoByUrl(url: String) {
        // Read on the calling thread before launching, so the request carries the signature
        // current at call time.
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                // execute() blocks, so it runs on the IO dispatcher; the response is handed back
                // to the coroutine on Default.
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url(url)
                            .get()
                            .header("Content-Type", "application/json")
                            .header("Authorization", "Bearer $userSignature")
                            .build()
                    ).execute()
                }

                // use closes the response on every path, including the IOExceptions thrown inside,
                // which the catch below then handles.
                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    val body = it.body?.string() ?: throw IOException("Empty response")

                    val decoded = networkJson.decodeFromString<WordInfoResponse>(body)

                    // Both fields are written together on Main, so isFetchFinished never becomes
                    // true before wordInfo holds the decoded value.
                    withContext(Dispatchers.Main) {
                        wordInfo = decoded.wordInfo
                        isFetchFinished = true
                    }
                }
            } catch (e: Exception) {
                // Network errors, a non-2xx status, an empty body and decode failures all end
                // here, leaving wordInfo and isFetchFinished unchanged.
                println("fetchWordInfo failed: ${e.message}")
            }
        }
    }

    /**
     * Same request pattern as fetchWordInfoByUrl, but it only updates wordInfoInContext and leaves
     * isFetchFinished alone.
     */
    override fun fetchWordInfoInContext(word: String, articleId: Int, pIndex: Int, wIndex: Int, wordContext: String) {
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("${requestDomain}api/word/v1/word/info/context?word=${word}&article_id=${articleId}&paragraph_index=${pIndex}&word_index=${wIndex}&word_context=${wordContext}")
                            .get()
                            .header("Content-Type", "application/json")
                            .header("Authorization", "Bearer $userSignature")
                            .build()
                    ).execute()
                }

                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    val body = it.body?.string() ?: throw IOException("Empty response")

                    val decoded = networkJson.decodeFromString<WordInfoInContextResponse>(body)

                    withContext(Dispatchers.Main) {
                        wordInfoInContext = decoded.wordInfoInContext
                    }
                }
            } catch (e: Exception) {
                println("fetchWordInfoInContext failed: ${e.message}")
            }
        }
    }

    /**
     * Saves the shown word when it is not collected and deletes it otherwise. The word is the one
     * the info was fetched for, so nothing is sent before a fetch has finished.
     */
    override fun handleCollectStatus(articleId: Int, pIndex: Int) {
        val word = wordInfo?.returnPhrase ?: return
        // Sends nothing when userFormalSignature is null; this field is separate from the
        // userSignature the fetches use.
        val signature = MainViewModel.shared.userFormalSignature ?: return
        // Captured once, so the request kind and the state written on success agree even if
        // isCollected changes while the call is in flight. For example, false gives a save POST
        // and then sets isCollected to true.
        val isSave = !isCollected
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val jsonBody = buildJsonObject {
                        put("word", word)
                        put("article_id", articleId)
                        put("paragraph_index", pIndex)
                        // Only a save carries the translation and the word as it appears in the
                        // article; a delete names the entry by word, article and paragraph.
                        if (isSave) {
                            put("translation", wordInfoInContext)
                            put("word_in_article", wordInArticle)
                        }
                    }.toString().toRequestBody("application/json".toMediaType())

                    val request = Request.Builder()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $signature")
                    if (isSave) {
                        request.url(requestDomain + "api/user/v1/user/word/collect/save").post(jsonBody)
                    } else {
                        // OkHttp's Request.Builder.delete accepts a body, so the delete sends the
                        // same JSON identification as a save.
                        request.url(requestDomain + "api/user/v1/user/word/collect/delete").delete(jsonBody)
                    }
                    client.newCall(request.build()).execute()
                }

                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    withContext(Dispatchers.Main) {
                        // Reached only on a 2xx response, so a failed save or delete leaves the
                        // old status in place.
                        isCollected = isSave
                    }
                }
            } catch (e: Exception) {
                println("handleCollectStatus failed: ${e.message}")
            }
        }
    }

    /**
     * The server toggles the stored state and the client flips its own flag after success, so the
     * two stay in step only if isHighlight matched the server before the call.
     */
    override fun toggleIsHighlight(articleId: Int, pIndex: Int, wIndex: Int) {
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val jsonBody = buildJsonObject {
                        put("article_id", articleId)
                        put("paragraph_index", pIndex)
                        put("word_index", wIndex)
                    }.toString().toRequestBody("application/json".toMediaType())

                    client.newCall(
                        Request.Builder()
                            .url(requestDomain + "api/word/v1/word/highlight/toggle")
                            .post(jsonBody)
                            .header("Content-Type", "application/json")
                            .header("Authorization", "Bearer $userSignature")
                            .build()
                    ).execute()
                }

                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    withContext(Dispatchers.Main) {
                        // Flips the current value rather than reading a result from the response,
                        // so two quick toggles that both succeed each flip it once.
                        isHighlight = !isHighlight
                    }
                }
            } catch (e: Exception) {
                println("toggleIsHighlight failed: ${e.message}")
            }
        }
    }
}
