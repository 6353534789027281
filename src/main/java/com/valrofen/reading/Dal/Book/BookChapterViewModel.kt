/*
 * Loads a chapter and its saved word highlights over HTTP and exposes them as Compose state for
 * the reading screen. Both fetches launch on one background scope, make the blocking call on the
 * IO dispatcher, decode with networkJson, then switch to the Main dispatcher before writing state,
 * so observers update on the UI thread. highlightMap maps a paragraph index to that paragraph's
 * word indices. The fetch and the add, delete and check methods all go through it, and fetch and
 * add check contains first, so a word index appears at most once per paragraph. A failed fetch is
 * only printed and leaves earlier state as it was.
 */
package com.valrofen.reading.Dal.Book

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

// Convert `ChapterArticle` to `BookChapter`
fun chapterArticleToBookChapter(from: ChapterArticle): BookChapter {
    // The paragraph list is passed by reference, not copied.
    return BookChapter(title = from.title, content = from.content)
}

class BookChapterViewModel : IBookChapterViewModel {
    companion object {
        /**
         * Single shared instance whose state and scope persist across fetches.
         */
        val shared = BookChapterViewModel()
    }

    private val client: OkHttpClient = OkHttpClient()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later fetches can still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override var bookChapter by mutableStateOf<BookChapter?>(null)
    override var translate by mutableStateOf<Map<String, String>?>(null)
    /**
     * Set true only after a successful chapter decode and never reset here.
     */
    override var isFetchFinished by mutableStateOf(false)

    override var isShowWordInfo by mutableStateOf(false)
    override var isShowPhraseView by mutableStateOf(false)
    override var isShowAudioView by mutableStateOf(false)

    /**
     * Values are snapshot lists, so adding or removing a word index recomposes readers of that
     * paragraph's list.
     */
    override var highlightMap: MutableMap<Int, SnapshotStateList<Int>> = mutableStateMapOf()
    /**
     * Not Compose state; it is replaced by a new list rather than mutated.
     */
    override var noAudioPIndexList = listOf<Int>()

    override fun fetchBookChapter(chapterId: Int) {
        // The signature is read on the caller's thread before launching, so the request uses the
        // value at call time.
        val signature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(requestDomain + "api/book/v1/book/chapter/content?chapter_id=${chapterId}")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${signature}")
                        .build()
                    // execute() blocks until the reply arrives, which is why it runs inside the IO
                    // context.
                    client.newCall(request).execute()
                }

                // use closes the response even when a check below throws.
                response.use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP error: ${resp.code}")
                    // A missing body is treated as a failure, the same as a bad HTTP status.
                    val responseData = resp.body?.string() ?: throw IOException("Empty response")

                    val decodedData = networkJson.decodeFromString(BookChapterContentResponse.serializer(), responseData)

                    withContext(Dispatchers.Main) {
                        bookChapter = chapterArticleToBookChapter(decodedData.chapterContent.article)
                        translate = decodedData.chapterContent.translate
                        isFetchFinished = true
                        // Runs after bookChapter is assigned because it reads the paragraphs from
                        // it.
                        getNoAudioPIndexList()
                    }
                }
            } catch (e: Exception) {
                // Network, HTTP status and decode errors all end here; bookChapter, translate and
                // isFetchFinished keep their previous values.
                println("fetchBookChapter failed: ${e.message}")
            }
        }
    }

    override fun fetchHighlight(chapterId: Int) {
        val signature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(requestDomain + "api/word/v1/word/highlight/list?chapter_id=${chapterId}")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${signature}")
                        .build()
                    client.newCall(request).execute()
                }

                response.use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP error: ${resp.code}")
                    val responseData = resp.body?.string() ?: throw IOException("Empty response")

                    val decodedData = networkJson.decodeFromString(BookChapterHighlightResponse.serializer(), responseData)

                    withContext(Dispatchers.Main) {
                        // Fetched highlights are merged into existing entries; nothing already in
                        // the map is removed.
                        decodedData.highlighted?.forEach { item ->
                            if (highlightMap[item.pIndex] == null) {
                                highlightMap[item.pIndex] = mutableStateListOf()
                            }
                            // Skipping known indices keeps each word once, e.g. two items with
                            // paragraph 2 and word 4 leave [4].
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

    override fun addWordInHighlight(pIndex: Int, wIndex: Int) {
        // The list is created on first use, so add(3, 5) on an empty map gives {3: [5]}.
        if (highlightMap[pIndex] == null) {
            highlightMap[pIndex] = mutableStateListOf()
        }
        if (!highlightMap[pIndex]!!.contains(wIndex)) {
            highlightMap[pIndex]!!.add(wIndex)
        }
    }

    override fun deleteWordInHighlight(pIndex: Int, wIndex: Int) {
        if (highlightMap[pIndex] != null) {
            // Removes every equal entry, but an emptied list stays in the map under its paragraph
            // key.
            highlightMap[pIndex]!!.removeAll { it == wIndex }
        }
    }

    override fun checkWordInHighlight(pIndex: Int, wIndex: Int): Boolean {
        // A paragraph with no entry counts as having no highlighted words.
        if (highlightMap[pIndex] == null) {
            return false
        }
        return highlightMap[pIndex]!!.contains(wIndex)
    }

    // Image paragraphs are recorded as having no audio.
    fun getNoAudioPIndexList() {
        // With paragraphs 0 "p", 1 "img" and 2 "p", only index 1 is appended; a null chapter adds
        // nothing.
        bookChapter?.content?.forEach { paragraph ->
            if (paragraph.type == "img") {
                noAudioPIndexList = noAudioPIndexList + paragraph.index
            }
        }
    }
}
