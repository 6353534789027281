/*
 * Holds one article's highlights per paragraph in Compose snapshot state, filled from a network
 * fetch and edited locally. fetchArticleHighlights sends the request on the IO dispatcher inside a
 * background scope, decodes the JSON body, then refills the map on the Main dispatcher. Local add,
 * update and remove match a highlight by its exact start and end offsets within its paragraph's
 * list. reset swaps in a new empty map.
 */
package com.valrofen.reading.Dal.NoteAndHighlight

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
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

/**
 * 文章高亮模型：
 * 1. 管理状态
 * 2. 发送请求并更新到数据状态
 */
class ArticleNoteAndHighlightModel  {
    companion object {
        /**
         * Every caller of shared reads and edits the same highlight map.
         */
        val shared = ArticleNoteAndHighlightModel()
    }

    // 网络
    private val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed fetch from cancelling other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // 高亮：段落索引 → 该段落的高亮列表
    var highlights: MutableMap<Int, SnapshotStateList<UserHighlight>> = mutableStateMapOf()
    // ---- 生命周期 ----
    /**
     * 初始化：拉取文章高亮
     */
    fun initialize(articleId: Int) {
        fetchArticleHighlights(articleId)
    }

    /**
     * 拉取高亮
     */
    fun fetchArticleHighlights(articleId: Int) {
        // The token is read before launching, so later changes to it don't affect this request.
        val token = MainViewModel.shared.userSignature
        scope.launch {
            try {
                // 网络请求
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(requestDomain + "api/user/v1/user/highlight/by/article?article_id=$articleId")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $token")
                        .build()
                    // execute() blocks, which is why it runs on the IO dispatcher.
                    client.newCall(request).execute()
                }

                // use closes the response whether decoding succeeds or throws.
                response.use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP error: ${resp.code}")
                    // A failing status or missing body becomes an IOException, so the catch
                    // handles it and the existing highlights stay unchanged.
                    val bodyText = resp.body?.string() ?: throw IOException("Empty response")

                    // 使用单例 networkJson 解析
                    val dto = networkJson.decodeFromString<GetUserHighlightByArticleResponse>(bodyText)

                    // 回主线程更新 UI 状态
                    withContext(Dispatchers.Main) {
                        // Old entries are dropped only after a successful decode; snapshot lists
                        // let later local edits be observed.
                        highlights.clear()
                        dto.highlights.forEach { (paragraphIndex, list) ->
                            highlights[paragraphIndex] = list.toMutableStateList()
                        }
                    }
                }

            } catch (e: Exception) {
                // Network, status and decode failures are only printed.
                println("fetchArticleHighlights failed: ${e.message}")
            }
        }
    }


    /**
     * 找到与给定 [startOffset, endOffset) 重叠最多的高亮
     */
    fun findMaxOverlapHighlight(
        paragraphIndex: Int,
        startOffset: Int,
        endOffset: Int
    ): UserHighlight? {
        val list = highlights[paragraphIndex] ?: return null
        var best: UserHighlight? = null
        // Starting at 0 skips ranges that only touch: highlight [5,10) against [10,15) gives 0.
        var bestOverlap = 0

        list.forEach { h ->
            // 计算交集长度
            val overlap = kotlin.math.min(h.endOffset, endOffset) - kotlin.math.max(
                h.startOffset,
                startOffset
            )
            // Strict > keeps the first on ties: [0,8) and [4,12) against [4,8) both give 4, so
            // [0,8) wins.
            if (overlap > bestOverlap) {
                bestOverlap = overlap
                best = h
            }
        }

        return best
    }

    /**
     * 本地更新高亮
     */
    fun addOrUpdateHighlightLocally(highlight: UserHighlight) {
        val list = highlights.getOrPut(highlight.paragraphIndex) { mutableStateListOf() }

        // Overlapping highlights with different bounds are stored as separate entries.
        val index = list.indexOfFirst {
            it.startOffset == highlight.startOffset &&
            it.endOffset == highlight.endOffset
        }

        if (index >= 0) {
            // 已存在 → 更新
            list[index] = highlight
        } else {
            // 新增
            list.add(highlight)
        }
    }

    /**
     * 本地删除高亮
     */
    fun removeHighlightLocally(
        paragraphIndex: Int,
        startOffset: Int,
        endOffset: Int
    ) {
        // Does nothing for an unknown paragraph and may leave an empty list behind.
        highlights[paragraphIndex]?.removeIf {
            it.startOffset == startOffset && it.endOffset == endOffset
        }
    }

    /**
     * 重置高亮状态
     */
    fun reset() {
        // Code still holding the old map keeps its old contents.
        highlights = mutableStateMapOf()
    }

}
