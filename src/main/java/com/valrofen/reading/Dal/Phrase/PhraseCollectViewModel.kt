/*
 * Loads the user's collected phrases page by page into a Compose state list. fetchPhraseCollect
 * sends the request on the IO dispatcher, decodes the body, then on the main dispatcher appends
 * the wrapped items and advances the page. isReadyToFetch is false while a request runs and true
 * again once it finishes or fails. refreshAndFetchPhraseCollect clears the list, restarts at page
 * 1 and bumps refreshCount so older replies are discarded.
 */
package com.valrofen.reading.Dal.Phrase

import androidx.compose.runtime.mutableStateListOf
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.phraseCollectItemsAddCollectModel
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PhraseCollectViewModel {
    companion object {
        val shared: PhraseCollectViewModel = PhraseCollectViewModel()
    }
 
    private val client = OkHttpClient()
 
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later fetches can still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
 
    var phraseCollect: MutableList<PhraseCollectItemWithCollectModel> = mutableStateListOf()
    var isReadyToFetch: Boolean = true
    private var page: Int = 1
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0
    fun fetchPhraseCollect() {
        // Without a signature nothing is requested and isReadyToFetch stays unchanged.
        val signature = MainViewModel.shared.userFormalSignature ?: return
        isReadyToFetch = false
        // Captured before launching so the reply can be compared with the counter at the time it
        // is applied.
        val requestRefreshCount = refreshCount
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/phrase/collect/page?page=${page}")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $signature")
                        .build()
                    client.newCall(request).execute()
                }
 
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        throw IOException("HTTP error: ${resp.code}")
                    }
                    val body = resp.body?.string() ?: throw IOException("Empty response")
                    val parsed = networkJson.decodeFromString(PhraseCollectResponse.serializer(), body)
 
                    // Update state on the main thread and advance to the next page
                    withContext(Dispatchers.Main) {
                        // A refresh since this request began means its page belongs to the old
                        // list; for example, captured 0 but now 1, so the reply is dropped and
                        // neither the list nor the page changes.
                        if (requestRefreshCount != refreshCount) return@withContext
                        phraseCollect.addAll(phraseCollectItemsAddCollectModel(parsed.phraseCollect))
                        page += 1
                        isReadyToFetch = true
                    }
                }
            } catch (e: Exception) {
                // The page stays unchanged on failure, so the next fetch retries the same page.
                isReadyToFetch = true
                println("fetchPhraseCollect failed: ${e.message}")
            }
        }
    }
 
    fun refreshAndFetchPhraseCollect() {
        refreshCount += 1
        phraseCollect.clear()
        page = 1
        fetchPhraseCollect()
    }
}
