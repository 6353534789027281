/*
 * Tracks whether the current user has collected one article and toggles that state through an
 * authenticated HTTP API. handleCollectStatus picks save or delete from isCollected. Both paths
 * clear isReady before sending and set it back when the call ends, so a toggle made while one is
 * in flight is ignored. Requests run on the IO dispatcher, and a successful result updates
 * isCollected on the Main dispatcher.
 */
package com.valrofen.reading.Dal.Article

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

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CollectViewModel{
    /**
     * Compose state, so UI reading it recomposes on change; it starts false, and nothing here
     * loads the server's current status.
     */
    var isCollected by mutableStateOf(false)
    /**
     * Plain field, not observable; it serves as a busy flag checked by handleCollectStatus.
     */
    var isReady = true

    internal val client = OkHttpClient()
    /**
     * SupervisorJob keeps a failure in one launched request from cancelling the scope for later
     * ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun saveUserArticleCollect(
        articleId: Int
    ) {
        isReady = false

        val signature = MainViewModel.shared.userFormalSignature
        // Without a signature no request is made, and isReady is restored so later toggles are not
        // blocked.
        if (signature == null) {
            isReady = true
            return
        }

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/article/collect/save?article_id=${articleId}")
                        .post("".toRequestBody())
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${signature}")
                        .build()
                    // execute blocks the thread, which is why it runs inside the IO context.
                    client.newCall(request).execute()
                }

                // use closes the response whether the status check passes or throws.
                response.use {
                    if (!it.isSuccessful) {
                        // Non-2xx codes jump to the catch below, leaving isCollected unchanged.
                        throw IOException("HTTP error: ${it.code}")
                    }

                    withContext(Dispatchers.Main) {
                        isCollected = true
                        isReady = true
                    }
                }
            } catch (e: Exception) {
                println("saveUserArticleCollect failed: ${e.message}")
                e.printStackTrace()
                // On failure only isReady is reset, here on the scope's Default dispatcher rather
                // than Main.
                isReady = true
            }
        }
    }

    fun deleteUserArticleCollect(
        articleId: Int
    ) {
        isReady = false

        val signature = MainViewModel.shared.userFormalSignature
        if (signature == null) {
            isReady = true
            return
        }

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/article/collect/delete?article_id=${articleId}")
                        .delete("".toRequestBody())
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
                        // Only a successful delete clears isCollected.
                        isCollected = false
                        isReady = true
                    }
                }
            } catch (e: Exception) {
                println("deleteUserArticleCollect failed: ${e.message}")
                e.printStackTrace()
                isReady = true
            }
        }
    }

    fun handleCollectStatus(
        articleId: Int
    ) {
        // Drops the toggle while a save or delete is still running.
        if (!isReady) {
            return
        }

        // With isCollected false this saves; with true it falls through to delete.
        if (!isCollected) {
            saveUserArticleCollect(articleId)
            return
        }

        deleteUserArticleCollect(articleId)
    }
}
