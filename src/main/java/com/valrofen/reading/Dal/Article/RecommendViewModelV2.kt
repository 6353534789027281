/*
 * Fetches recommended articles over HTTP and appends them to a Compose-observed list.
 * fetchArticleInfos clears isReadyToFetch, posts a JSON body on the IO dispatcher, decodes a
 * RecommendResponse, then appends the articles and sets the flag again on the main thread.
 * refreshArticlesByDifficulty raises refreshCount and empties the list before fetching, so replies
 * to requests sent before the refresh are dropped. Callers reach one instance through shared.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RecommendViewModelV2: IRecommendViewModelV2 {

    companion object {
        /**
         * Callers that use shared see one article list and one set of flags.
         */
        val shared: RecommendViewModelV2 = RecommendViewModelV2()
    }

    val client = OkHttpClient()
    /**
     * With SupervisorJob, a failed fetch coroutine does not cancel the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * A snapshot-state list, so Compose recomposes on each add or clear.
     */
    override var articleInfos: MutableList<ArticleInfo> = mutableStateListOf<ArticleInfo>()
    override var tags: List<String> = listOf("初级", "中级", "中高级", "高级", "精通")
    override var tagIndex by mutableIntStateOf(0)
    override var isReadyToFetch: Boolean = true
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0


    override fun fetchArticleInfos(
        tag: String,
        difficulty: Int,
        sceneType: String,
    ) {
        // Cleared before the launch, so a caller checking it right after this call sees false at
        // once.
        isReadyToFetch = false

        val userSignature = MainViewModel.shared.userSignature
        // Snapshot compared on the main thread; for example, sent at 2, a refresh makes it 3 and
        // this reply is ignored.
        val requestRefreshCount = refreshCount
        scope.launch {
            try {
                // execute() blocks, so it runs on the IO dispatcher.
                val response = withContext(Dispatchers.IO) {
                    val jsonBody = buildJsonObject {
                        put("tag", tag)
                        put("difficulty", difficulty)
                        put("scene_type", sceneType)
                    }

                    val request = Request.Builder()
                        .url("${requestDomain}api/recommend/v1/get/articles")
                        .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()

                    client.newCall(request).execute()
                }

                // use closes the response even when a check below throws.
                response.use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP error: ${resp.code}")

                    val responseBody = resp.body?.string() ?: throw IOException("Empty response")
                    val decodedData = networkJson.decodeFromString<RecommendResponse>(responseBody)

                    withContext(Dispatchers.Main) {
                        // A dropped reply leaves isReadyToFetch to the newer request.
                        if (requestRefreshCount != refreshCount) return@withContext
                        // Appends rather than replaces, so repeated fetches grow the list page by
                        // page.
                        articleInfos.addAll(articleInfoAddIdAndCollectModel(decodedData.articleInfos))

                        isReadyToFetch = true
                    }
                }
            } catch (e: Exception) {
                // HTTP, empty-body and decoding failures all end here: the list is unchanged and
                // fetching is allowed again.
                println("fetchArticleInfos failed: ${e.message}")
                isReadyToFetch = true
            }
        }
    }

    override fun refreshArticlesByDifficulty(difficulty: Int, sceneType: String) {
        // The count is raised before clearing, so any reply already in flight is discarded.
        refreshCount += 1
        articleInfos.clear()
        fetchArticleInfos("All", difficulty, sceneType)
    }
}
