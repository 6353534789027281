/*
 * Loads the signed-in user's collected articles page by page into a Compose state list reached
 * through one shared instance. A fetch requests the current page on the IO dispatcher and decodes
 * it. Then, on the main thread, it appends the results, marks every held article collected and
 * advances the page. A refresh clears the list, restarts at page 1 and starts a new fetch.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.mutableStateListOf
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.articleInfoAddIdAndCollectModel
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ArticleCollectViewModel {
    var articleCollect: MutableList<ArticleInfo> = mutableStateListOf()
    /**
     * Set false when a request starts and back to true on success or failure; fetchArticleCollect
     * itself does not check it.
     */
    var isReadyToFetch = true
    var page = 1
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun fetchArticleCollect() {
        // Without a signature no request is made and isReadyToFetch stays unchanged.
        val token = MainViewModel.shared.userFormalSignature ?: return
        isReadyToFetch = false
        val requestRefreshCount = refreshCount
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(requestDomain + "api/user/v1/user/article/collect/page?page=${page}")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $token")
                        .build()

                    client.newCall(request).execute()
                }

                response.use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP error: ${resp.code}")
                    val data = resp.body?.string() ?: throw IOException("Empty response")
                    val parsed = networkJson.decodeFromString<ArticleCollectResponse>(data)
                    withContext(Dispatchers.Main) {
                        // Example: a page-2 request starts with refreshCount 0, and a refresh then
                        // raises it to 1. That older response returns here without touching the
                        // list or page.
                        if (requestRefreshCount != refreshCount) return@withContext
                        articleCollect.addAll(articleInfoAddIdAndCollectModel(parsed.articleInfos))
                        articleCollect.forEach { it.collectModel.isCollected = true }
                        page++
                        isReadyToFetch = true
                    }
                }
            } catch (e: Exception) {
                // A failure leaves page unchanged, so the next call asks for the same page again.
                isReadyToFetch = true
                println("fetchArticleCollect failed: ${e.message}")
            }
        }
    }

    fun refreshAndFetchArticleCollect() {
        refreshCount += 1
        articleCollect.clear()
        page = 1
        fetchArticleCollect()
    }

    companion object {
        val shared = ArticleCollectViewModel()
    }

    val client = OkHttpClient()
}
