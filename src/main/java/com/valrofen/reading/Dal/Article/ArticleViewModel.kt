/*
 * Loads an article and its word highlights over HTTP and exposes them as Compose state. Each fetch
 * captures the user signature and runs the request on the IO dispatcher. It decodes the JSON in a
 * background scope, then switches to the main thread to write state. Highlights live in
 * highlightMap, which maps a paragraph index to its word indexes and is shared by the fetch and by
 * the add, delete and check methods. A failed fetch is printed and leaves state as it was.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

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

class ArticleViewModel : IArticleViewModel {
    companion object {
        val shared = ArticleViewModel()
    }

    val client = OkHttpClient()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later fetches can still
     * run.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override var article: Article? by mutableStateOf<Article?>(null)
    override var translate: Map<String, String>? by mutableStateOf<Map<String, String>?>(null)
    override var summary: String by mutableStateOf("") // 摘要内容
    override var isFetchFinished: Boolean by mutableStateOf(false) // 请求是否完成
    override var isShowWordInfo: Boolean by mutableStateOf(false) // 是否弹出单词信息
    override var isShowPhraseView: Boolean by mutableStateOf(false) // 是否弹出新增短语界面
    override var isShowAudioView: Boolean by mutableStateOf(false) // 是否弹出录音界面

    /**
     * Maps a paragraph index to its word indexes. Both the map and its lists are snapshot types,
     * so Compose observes a new key as well as a new word.
     */
    override var highlightMap: MutableMap<Int, SnapshotStateList<Int>> = mutableStateMapOf<Int, SnapshotStateList<Int>>()
    /**
     * A plain property, not snapshot state; getNoAudioPIndexList replaces it with a new list on
     * each addition.
     */
    override var noAudioPIndexList: List<Int> = listOf()

    override fun fetchArticle(id: Int) {
        // Read before launch, so the request uses the signature that is current when the method is
        // called.
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val httpResponse = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/article/v1/article/content?article_id=${id}")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    client.newCall(request).execute()
                }

                // use closes the response after the block, even when it throws. A non-2xx code or
                // a missing body becomes an IOException, which the catch below prints.
                httpResponse.use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP error: ${response.code}")
                    val responseData = response.body?.string() ?: throw IOException("Empty response")

                    // Parse response
                    val decoded = networkJson.decodeFromString<ArticleResponse>(responseData)

                    // 切换回主线程更新UI状态
                    withContext(Dispatchers.Main) {
                        // The article must be assigned before getNoAudioPIndexList runs, because
                        // that method reads article.content.
                        article = articleEnToArticle(decoded.articleContent.article)
                        translate = decoded.articleContent.translate
                        summary = decoded.articleContent.summary
                        isFetchFinished = true

                        // Get no audio paragraph index
                        getNoAudioPIndexList()
                    }


                }
            } catch (e: Exception) {
                println("fetchArticle failed: ${e.message}")
            }
        }
    }

    override fun fetchHighlight(articleId: Int) {
        val userSignature = MainViewModel.shared.userSignature

        scope.launch {
            try {
                val httpResponse = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/word/v1/word/highlight/list?article_id=$articleId")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    client.newCall(request).execute()
                }

                httpResponse.use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP error: ${response.code}")
                    val responseData = response.body?.string() ?: throw IOException("Empty response")

                    // Parse response
                    val decoded = networkJson.decodeFromString<HighlightResponse>(responseData)

                    // 切换回主线程更新UI状态
                    withContext(Dispatchers.Main) {
                        // A null highlighted list changes nothing. Otherwise entries are merged
                        // into the existing map: a list is created the first time a paragraph
                        // appears, and repeated word indexes are skipped.
                        decoded.highlighted?.forEach { item ->
                            if (highlightMap[item.pIndex] == null) {
                                highlightMap[item.pIndex] = mutableStateListOf<Int>()
                            }
                            // 不重复添加
                            if (!highlightMap[item.pIndex]!!.contains(item.wIndex)) {
                                highlightMap[item.pIndex]!!.add(item.wIndex)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                println("fetchHighlight failed: ${e.message}")
            }
        }
    }

    /**
     * Same rule as fetchHighlight. Starting from an empty map, adding (3, 7) creates key 3 with
     * [7], and adding (3, 7) again leaves [7].
     */
    override fun addWordInHighlight(pIndex: Int, wIndex: Int) {
        if (highlightMap[pIndex] == null) {
            highlightMap[pIndex] = mutableStateListOf<Int>()
        }
        if (!highlightMap[pIndex]!!.contains(wIndex)) {
            highlightMap[pIndex]!!.add(wIndex)
        }
    }

    override fun deleteWordInHighlight(pIndex: Int, wIndex: Int) {
        if (highlightMap[pIndex] != null) {
            // Removes every copy of the word; the paragraph key stays even if its list becomes
            // empty.
            highlightMap[pIndex]!!.removeAll { it == wIndex }
        }
    }

    /**
     * True only when the paragraph has a list that contains the word. With {4: [1, 5, 7]}, (4, 5)
     * gives true and (3, 5) gives false.
     */
    override fun checkWordInHighlight(pIndex: Int, wIndex: Int): Boolean {
        if (highlightMap[pIndex] == null) {
            return false
        }
        if (highlightMap[pIndex]!!.contains(wIndex)) {
            return true
        }
        return false
    }

    // Collects the indexes of image paragraphs, which have no audio
    fun getNoAudioPIndexList() {
        // Does nothing while article is null. For content typed p, img, h1 at indexes 0, 1, 2, it
        // appends 1.
        article?.content?.forEach {
            if (it.type == "img") {
                noAudioPIndexList = noAudioPIndexList.plus(it.index)
            }
        }
    }
}

/**
 * Copies title, coverPic and content into Article by position.
 */
fun articleEnToArticle(from: ArticleEn): Article {
    return Article(from.title, from.coverPic, from.content)
}
