/*
 * Keeps an observable, paged list of the signed-in user's highlights, loaded from the server, and
 * lets entries be deleted or replaced. fetchHighlightCollect requests the current page on the IO
 * dispatcher and decodes it. It then appends the items and advances the page on the main
 * dispatcher. refreshAndFetchHighlightCollect clears the list and restarts from page 1, and
 * raising refreshCount makes responses from before the refresh get discarded. Entries are
 * identified by article id, paragraph index, start offset and end offset taken together, and a
 * single shared instance is exposed through the companion object.
 */
package com.valrofen.reading.Dal.NoteAndHighlight

import androidx.compose.runtime.mutableStateListOf
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NoteAndHighlightCollectViewModel {
    val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later fetches
     * and deletes can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Next page to request: it starts at 1, is advanced only after a non-empty page from the
     * current refresh is appended, and is reset by refresh.
     */
    var page = 1
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0

    /**
     * Compose snapshot list, so UI reading it recomposes on add, replace, remove and clear; the
     * network paths mutate it on the main dispatcher.
     */
    var highlights: MutableList<UserHighlight> = mutableStateListOf()
    /**
     * Set false when a fetch starts and back to true only when a non-empty page from the current
     * refresh is appended; an empty page or an error leaves it false.
     */
    var isReadyToFetch = true

    fun fetchHighlightCollect() {
        // With no signature nothing is requested and isReadyToFetch is left unchanged.
        val currentSignature = MainViewModel.shared.userFormalSignature ?: return
        isReadyToFetch = false
        val requestRefreshCount = refreshCount
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder().url("${requestDomain}api/user/v1/user/highlight/page?page=${page}").get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${currentSignature}")
                        .build()
                    client.newCall(request).execute()
                }
                response.use {
                    if (!response.isSuccessful) {
                        val err = response.body?.string()
                        throw IOException("HTTP error: ${response.code}, Body: $err")
                    }
                    val json = response.body?.string()
                        ?: throw IOException("Empty response")
                    val decoded = networkJson.decodeFromString<GetUserHighlightPageResponse>(json)
                    withContext(Dispatchers.Main) {
                        // Example: page 3 is in flight with refreshCount 0, and a refresh raises
                        // it to 1 and clears the list. When page 3 arrives, 0 != 1, so it is
                        // dropped and page keeps the refresh's value.
                        if (requestRefreshCount != refreshCount) return@withContext
                        // An empty page appends nothing and leaves page and isReadyToFetch as they
                        // are.
                        if (decoded.highlights.isEmpty()) return@withContext
                        highlights.addAll(decoded.highlights)
                        page++
                        isReadyToFetch = true
                    }
                }
            } catch (e: Exception) {
                // Network, HTTP-status and decoding failures are only printed, so the list and
                // page stay unchanged.
                println("fetchHighlightCollect failed: ${e.message}")
            }
        }
    }

    fun deleteHighlight(articleId: Int, paragraphIndex: Int, startOffset: Int, endOffset: Int) {
        val currentSignature = MainViewModel.shared.userFormalSignature?: return
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // The four fields are the same keys the local list is matched on when
                    // removing.
                    val body = buildJsonObject {
                        put("article_id", articleId)
                        put("paragraph_index", paragraphIndex)
                        put("start_offset", startOffset)
                        put("end_offset", endOffset)
                    }.toString().toRequestBody("application/json".toMediaType())
                    val request = Request.Builder().url("${requestDomain}api/user/v1/user/highlight/delete")
                        .delete(body)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer ${currentSignature}")
                        .build()
                    client.newCall(request).execute()
                }
                response.use {
                    if (!response.isSuccessful) {
                        val errorBody = response.body
                        throw IOException("HTTP error: ${response.code}, $errorBody")
                    }
                    // The local list changes only after the server reports success.
                    withContext(Dispatchers.Main) {
                        removeHighlightFromCollect(articleId, paragraphIndex, startOffset, endOffset)
                    }
                }
            } catch (e: Exception) {
                println("deleteHighlight failed: ${e.message}")
            }
        }
    }

    fun addOrUpdateHighlightFromCollect(highlight: UserHighlight) {
        val idx = highlights.indexOfFirst {
            it.articleId == highlight.articleId &&
                    it.paragraphIndex == highlight.paragraphIndex &&
                    it.startOffset == highlight.startOffset &&
                    it.endOffset == highlight.endOffset
        }
        // Replaces an entry in place only when one with the same four keys exists; an unmatched
        // highlight is not added.
        if (idx >= 0) highlights[idx] = highlight
    }

    fun removeHighlightFromCollect(articleId: Int, paragraphIndex: Int, startOffset: Int, endOffset: Int) {
        // Removes every entry matching all four keys, and with no match the list is left
        // unchanged.
        highlights.removeIf {
            it.articleId == articleId &&
                    it.paragraphIndex == paragraphIndex &&
                    it.startOffset == startOffset &&
                    it.endOffset == endOffset
        }
    }

    fun refreshAndFetchHighlightCollect() {
        // Incremented before the list is cleared, so any fetch already in flight fails the check
        // in fetchHighlightCollect and cannot refill the new list.
        refreshCount += 1
        highlights.clear()
        page = 1
        fetchHighlightCollect()
    }

    companion object {
        /**
         * Process-wide instance, so all callers share one list and page counter.
         */
        val shared = NoteAndHighlightCollectViewModel()
    }
}
