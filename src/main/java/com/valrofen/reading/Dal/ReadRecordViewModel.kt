/*
 * Loads the user's read history from the server one page at a time and appends each page to a
 * Compose-observable list. One shared instance holds the list, the next page number and a busy
 * flag. fetchReadRecord runs the blocking HTTP call on the IO dispatcher, decodes the body, then
 * updates state on the Main dispatcher. refreshAndFetchReadRecord empties the list and restarts
 * from page 1.
 */
package com.valrofen.reading.Dal

import androidx.compose.runtime.mutableStateListOf
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.Article.ArticleInfo
import com.valrofen.reading.Util.networkJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class ReadRecordViewModel {
    companion object {
        val shared: ReadRecordViewModel = ReadRecordViewModel()
    }
    val client = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var readRecord = mutableStateListOf<ArticleInfo>()
    var isReadyToFetch = true
    var page = 1
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0
    fun fetchReadRecord() {
        // With no signature in MainViewModel, nothing is requested and isReadyToFetch keeps its
        // value.
        val userFormalSignature =
            MainViewModel.shared.userFormalSignature ?: return

        // Stays false until the request finishes or fails. fetchReadRecord itself never checks it.
        isReadyToFetch = false
        // Captured now so the Main-thread step can detect a refresh made while this request was
        // running.
        val requestRefreshCount = refreshCount
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(requestDomain + "api/user/v1/user/read/record/page?page=" + page)
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userFormalSignature")
                        .build()

                    client.newCall(request).execute()
                }

                response.use {
                    // A failed status jumps to the catch, which leaves page unchanged, so the next
                    // call asks for the same page again.
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")

                    val bodyString = it.body?.string() ?: throw IOException("Empty response")

                    val decodedData =
                        networkJson.decodeFromString<ReadRecordResponse>(bodyString)

                    withContext(Dispatchers.Main) {
                        if (requestRefreshCount != refreshCount) return@withContext
                        // Update on the Main thread
                        readRecord.addAll(articleInfoAddIdAndCollectModel(decodedData.articleInfos))
                        // Advanced only after a page is added. For example, once page 1 succeeds,
                        // the next request uses page=2.
                        page++
                        isReadyToFetch = true
                    }
                }
            } catch (e: Exception) {
                // This resets the flag on the Default dispatcher, not Main.
                isReadyToFetch = true
                println("fetchReadRecord failed: ${e.message}")
            }
        }
    }

    fun refreshAndFetchReadRecord() {
        refreshCount += 1
        readRecord.clear()
        page = 1
        fetchReadRecord()
    }
}
