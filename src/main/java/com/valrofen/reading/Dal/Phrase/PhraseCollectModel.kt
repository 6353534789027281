/*
 * Toggles whether a phrase from an article paragraph is in the signed-in user's collection by
 * sending an authenticated JSON request to the server, then mirrors the result in Compose state.
 * handleCollectStatus is the only public entry point and picks save or delete from isCollected.
 * Each request first sets isReady to false, so taps are ignored until the request ends. The
 * network call runs on the IO dispatcher, and on success both flags are updated on the main
 * dispatcher. On any failure only isReady is restored, so isCollected keeps its previous value.
 */
package com.valrofen.reading.Dal.Phrase

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel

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

class PhraseCollectModel {
    /**
     * Compose state, so UI reading it recomposes when a request succeeds; it starts false, so the
     * first toggle always saves.
     */
    var isCollected by mutableStateOf<Boolean>(false)
    /**
     * Plain field, not observed by Compose; it only gates handleCollectStatus against overlapping
     * requests.
     */
    var isReady = true
    val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later requests.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun saveUserPhraseCollect(phrase: String, articleId: Int, pIndex: Int, trans: String) {
        val signature = MainViewModel.shared.userFormalSignature
        // With no signature nothing is sent and isReady is left unchanged, so the toggle does
        // nothing.
        if(signature == null){
            return
        }
        isReady = false
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val jsonBody = buildJsonObject {
                        put("phrase", phrase)
                        put("article_id", articleId)
                        put("paragraph_index", pIndex)
                        put("translation", trans)
                    }.toString().toRequestBody("application/json".toMediaType())

                    val request = Request.Builder()
                        .url(requestDomain + "api/user/v1/user/phrase/collect/save")
                        .post(jsonBody)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${signature}")
                        .build()
                    // execute() blocks the calling thread, which is why it sits inside the IO
                    // context.
                    client.newCall(request).execute()
                }

                // use closes the response on every path, including the throw below.
                response.use {
                    if (!it.isSuccessful) {
                        // A non-2xx status becomes an exception, so it reaches the catch and
                        // leaves isCollected unchanged.
                        throw IOException("HTTP error: ${it.code}")
                    }
                    withContext(Dispatchers.Main) {
                        isCollected = true
                        isReady = true
                    }
                }
            } catch (e: Exception) {
                println("saveUserPhraseCollect failed: ${e.message}")
                // Re-enabling isReady after a failure lets the user retry the same toggle.
                isReady = true
            }

        }
    }

    private fun deleteUserPhraseCollect(phrase: String, articleId: Int, pIndex: Int) {
        val signature = MainViewModel.shared.userFormalSignature
        if(signature == null){
            return
        }
        isReady = false
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val jsonBody = buildJsonObject {
                        put("phrase", phrase)
                        put("article_id", articleId)
                        put("paragraph_index", pIndex)
                    }.toString().toRequestBody("application/json".toMediaType())

                    val request = Request.Builder()
                        .url(requestDomain + "api/user/v1/user/phrase/collect/delete")
                        .delete(jsonBody)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${signature}")
                        .build()
                    client.newCall(request).execute()
                }

                response.use {
                    if (!it.isSuccessful) {
                        throw IOException("HTTP error: ${it.code}")
                    }
                    withContext(Dispatchers.Main) {
                        isCollected = false
                        isReady = true
                    }
                }
            } catch (e: Exception) {
                println("deleteUserPhraseCollect failed: ${e.message}")
                isReady = true
            }

        }
    }

    fun handleCollectStatus(phrase: String, articleId: Int, pIndex: Int, trans: String) {
        // While a request is in flight, calls are dropped rather than queued.
        if(!isReady) return
        // Example: isCollected false leads to a save request, and success sets it true, so the
        // next call deletes.
        if(!isCollected){
            saveUserPhraseCollect(phrase, articleId, pIndex, trans)
        }else{
            deleteUserPhraseCollect(phrase, articleId, pIndex)
        }
    }
}
