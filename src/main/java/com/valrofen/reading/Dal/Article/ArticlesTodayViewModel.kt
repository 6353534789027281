package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.mutableStateListOf
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.articleInfoAddIdAndCollectModel
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ArticlesTodayViewModel : IArticlesTodayViewModel {
    companion object {
        val shared = ArticlesTodayViewModel()
    }

    val client = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    override var articleInfos: MutableList<ArticleInfo> = mutableStateListOf()
    // The fetch started last, so refresh can wait for it before it checks the list again.
    private var fetchJob: Job? = null

    override fun fetchArticleInfos() {
        // The signature is read once, before the coroutine starts.
        val userSignature = MainViewModel.shared.userSignature
        fetchJob = scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/recommend/v1/get/articles/today")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    client.newCall(request).execute()
                }
                // use closes the response even when a check below throws.
                response.use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP error: ${response.code}")
                    val body = response.body?.string() ?: throw IOException("Empty response")
                    val parsedResponse = networkJson.decodeFromString<ArticlesTodayResponse>(body)
                    // The list is Compose state, so it is changed on the main thread.
                    withContext(Dispatchers.Main) {
                        // This appends to existing items; only refresh clears first.
                        articleInfos.addAll(
                            articleInfoAddIdAndCollectModel(parsedResponse.articleInfos)
                        )
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged and the list is left unchanged, so refresh retries
                // while it stays empty.
                println("fetchArticleInfos failed: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    fun refresh() {
        // Always clear all articles, then retry fetching up to 3 times while the list stays empty
        articleInfos.clear()

        scope.launch {
            var retryCount = 0
            while (articleInfos.isEmpty() && retryCount < 3) {
                // Each try is waited for before the list is rechecked, so a late response is not
                // followed by another fetch of the same articles; a failed try is retried after a
                // second.
                fetchArticleInfos()
                fetchJob?.join()
                retryCount++
                delay(1000L)
            }
        }
    }
}
