/*
 * Loads recommended articles and display tags from the server and keeps them in Compose snapshot
 * lists. Each fetch method reads the user's signature from MainViewModel.shared and launches on
 * the instance's scope. It runs the blocking OkHttp call on Dispatchers.IO, decodes the body with
 * networkJson and applies the result on Dispatchers.Main. isReadyToFetch is cleared when an
 * article request starts and set again when it ends. refreshCount lets a refresh cause older
 * pending pages to be ignored.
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RecommendViewModel : IRecommendViewModel {
    private val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; work starts on
     * Dispatchers.Default and switches to IO only for the network call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Position in tagIndexArray as set by setTagIndex; 0 points at the initial "All" entry.
     */
    var tagIndex: Int = 0

    /**
     * Snapshot state lists, so Compose readers recompose when entries are added, replaced or
     * removed.
     */
    override var articleInfos: MutableList<ArticleInfo> = mutableStateListOf()
    override var tags: MutableList<Map<String, String>> = mutableStateListOf()
    /**
     * False from the start of an article request until its result is applied or it fails, so
     * callers can avoid starting another page meanwhile.
     */
    override var isReadyToFetch: Boolean = true
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0
    /**
     * Tag keys in display order; it starts with only "All" and is rebuilt from the fetched tags'
     * "key" values, so tagIndex indexes this list rather than tags.
     */
    var tagIndexArray: MutableList<String> = mutableListOf("All")

    // Selects the index of the last tag whose key matches
    override fun setTagIndex(key: String) {
        // With no match tagIndex keeps its previous value; with duplicates the later one wins,
        // e.g. ["All","A","A"] with key "A" gives 2.
        tagIndexArray.forEachIndexed { index, s ->
            if (s == key) {
                tagIndex = index
            }
        }
    }

    override fun fetchTagsToDisplay() {
        // Read before launching, so the request uses the signature current at call time.
        val signature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(requestDomain + "api/recommend/v1/get/tags")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $signature")
                        .build()
                    client.newCall(request).execute()
                }

                response.use { response ->
                    if (!response.isSuccessful) {
                        // Non-success codes go to the catch below, leaving tags and tagIndexArray
                        // as they were.
                        throw IOException("HTTP error: ${response.code}")
                    }

                    val body = response.body?.string() ?: throw IOException("Empty response")
                    val decoded = networkJson.decodeFromString<TagsToDisplayResponse>(body)

                    withContext(Dispatchers.Main) {
                        tags.clear()
                        tags.addAll(decoded.tags)
                        // Clearing drops the initial "All" entry; a tag map without "key" is
                        // skipped, so positions here can then differ from positions in tags.
                        tagIndexArray.clear()
                        tags.forEach { tag ->
                            tag["key"]?.let { tagIndexArray.add(it) }
                        }
                    }
                }
            } catch (e: Exception) {
                println("fetchTagsToDisplay failed: ${e.message}")
            }
        }
    }

    override fun fetchArticleInfos(tag: String, difficulty: Int, sceneType: String) {
        // Set synchronously, before the coroutine runs, so a caller checking right after this call
        // already sees false.
        isReadyToFetch = false
        val signature = MainViewModel.shared.userSignature
        // Captured now and compared on Main below: if a refresh runs in between, e.g. 3 here and 4
        // after refreshArticlesByTag, this page is dropped.
        val requestRefreshCount = refreshCount

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val payload = buildJsonObject {
                        put("tag", tag)
                        put("difficulty", difficulty)
                        put("scene_type", sceneType)
                    }

                    val requestBody = payload.toString()
                        .toRequestBody("application/json".toMediaType())

                    val request = Request.Builder()
                        .url(requestDomain + "api/recommend/v1/get/articles")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $signature")
                        .build()
                    client.newCall(request).execute()
                }

                response.use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }

                    val body = response.body?.string() ?: throw IOException("Empty response")
                    val decoded = networkJson.decodeFromString<RecommendResponse>(body)

                    withContext(Dispatchers.Main) {
                        // A dropped stale page leaves isReadyToFetch false; the fetch started by
                        // the refresh sets it back when it finishes.
                        if (requestRefreshCount != refreshCount) return@withContext
                        // Appends, so repeated calls page the list onward rather than replacing
                        // it.
                        articleInfos.addAll(articleInfoAddIdAndCollectModel(decoded.articleInfos))
                        isReadyToFetch = true
                    }
                }
            } catch (e: Exception) {
                println("fetchArticleInfos failed: ${e.message}")
                // Reset on any failure, including decode errors, so another page can be requested;
                // the list is left unchanged.
                isReadyToFetch = true
            }
        }
    }

    /**
     * Unlike the refresh methods, this keeps old entries visible until the response arrives and
     * does not raise refreshCount, so an append already pending from fetchArticleInfos still lands
     * after the replacement.
     */
    override fun replaceArticleInfos(tag: String, difficulty: Int, sceneType: String) {
        isReadyToFetch = false
        val signature = MainViewModel.shared.userSignature
        val requestRefreshCount = refreshCount

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val payload = buildJsonObject {
                        put("tag", tag)
                        put("difficulty", difficulty)
                        put("scene_type", sceneType)
                    }

                    val requestBody = payload.toString()
                        .toRequestBody("application/json".toMediaType())

                    val request = Request.Builder()
                        .url(requestDomain + "api/recommend/v1/get/articles")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $signature")
                        .build()
                    client.newCall(request).execute()
                }

                response.use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }
                    val body = response.body?.string() ?: throw IOException("Empty response")
                    val decoded = networkJson.decodeFromString<RecommendResponse>(body)

                    withContext(Dispatchers.Main) {
                        if (requestRefreshCount != refreshCount) return@withContext
                        // Overwrite existing entries in place, append any extra ones
                        articleInfoAddIdAndCollectModel(decoded.articleInfos).forEachIndexed { index, info ->
                            if (index < articleInfos.size) {
                                // Existing entries are overwritten in place. If the new list is
                                // shorter, older entries beyond its length are removed below.
                                articleInfos[index] = info
                            } else {
                                articleInfos.add(info)
                            }
                        }
                        // Example: with 5 old entries and 3 new ones, indices 0 to 2 are
                        // overwritten, then this removes indices 4 and 3, leaving 3.
                        while (articleInfos.size > decoded.articleInfos.size) articleInfos.removeAt(articleInfos.lastIndex)
                        isReadyToFetch = true
                    }
                }
            } catch (e: Exception) {
                println("replaceArticleInfos failed: ${e.message}")
                isReadyToFetch = true
            }
        }
    }

    override fun refreshArticleInfos(sceneType: String) {
        refreshCount += 1
        // Cleared right away on the caller's thread, so the list stays empty until the first page
        // arrives.
        articleInfos.clear()
        // Always loads the "All" tag at difficulty 0, whatever tag is selected.
        fetchArticleInfos(tag = "All", difficulty = 0, sceneType = sceneType)
    }

    override fun refreshArticlesByTag(tag: String, difficulty: Int, sceneType: String) {
        refreshCount += 1
        articleInfos.clear()
        fetchArticleInfos(tag = tag, difficulty = difficulty, sceneType = sceneType)
    }

    fun replaceArticlesByTag(tag: String, difficulty: Int, sceneType: String) {
        replaceArticleInfos(tag = tag, difficulty = difficulty, sceneType = sceneType)
    }

    /**
     * Refreshing one of these instances leaves the others' lists, flags and pending pages
     * untouched.
     */
    companion object {
        val articlesFeedModel = RecommendViewModel()
        val fypModel = RecommendViewModel()
        val easyArticlesModel = RecommendViewModel()
    }
}
