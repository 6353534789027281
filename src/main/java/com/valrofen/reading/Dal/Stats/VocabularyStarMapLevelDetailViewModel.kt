/*
 * Loads the words of one star-map level page by page from an HTTP endpoint into a Compose-observed
 * list. refreshAndFetchStarMapWords resets the list, page and fetch gate, then calls
 * fetchUserWordsByLevel, which runs a blocking GET on the IO dispatcher, decodes the JSON and
 * appends the words on the Main dispatcher. Each request captures refreshCount, so a response that
 * arrives after a refresh is discarded.
 */
package com.valrofen.reading.Dal.Stats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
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

class VocabularyStarMapLevelDetailViewModel {
    val client = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var currentLevel: Int by mutableIntStateOf(4)
    var currentWordIndex: Int by mutableIntStateOf(0)
    var wordList: MutableList<StarMapWord> = mutableStateListOf()
    /**
     * Cleared when a fetch starts and set again only after a non-empty page is appended, so it
     * stays false during a request, after an empty page and after a failure.
     */
    var isReadyToFetch = true
    /**
     * Next page to request, starting at 1; after pages 1 and 2 both return words it is 3.
     */
    var page = 1
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0

    companion object {
        var shared: VocabularyStarMapLevelDetailViewModel =
            VocabularyStarMapLevelDetailViewModel()
    }

    fun refreshAndFetchStarMapWords() {
        refreshCount += 1
        wordList.clear()
        page = 1
        isReadyToFetch = true
        fetchUserWordsByLevel()
    }

    fun fetchUserWordsByLevel() {
        isReadyToFetch = false
        val userSignature: String = MainViewModel.shared.userSignature
        val requestRefreshCount = refreshCount
        this.scope.launch {
            try {
                // execute() blocks the calling thread, so the call runs on the IO dispatcher.
                val response = withContext(Dispatchers.IO) {

                    val request = Request.Builder()
                        .url("${requestDomain}api/stats/v1/vocabulary/star/map/words/by/level?level=$currentLevel&page=$page")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()

                    client.newCall(request).execute()
                }

                response.use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP error: ${r.code}")
                    val body = r.body?.string() ?: throw IOException("Empty response")

                    val decoded = networkJson.decodeFromString<VocabularyStarMapWordsByLevelResponse>(body)

                    // An empty page leaves fetching disabled: there is nothing more to load.
                    withContext(Dispatchers.Main) {
                        // If refreshCount went from 1 to 2 while this request ran, its words are
                        // dropped and page stays as the refresh set it.
                        if (requestRefreshCount != refreshCount) return@withContext
                        if (decoded.words.isNotEmpty()) {
                            wordList.addAll(decoded.words)
                            page += 1
                            isReadyToFetch = true
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are only printed; isReadyToFetch stays false until the next refresh
                // resets it.
                println("fetchUserWordsByLevel failed: ${e.message}")
            }
        }
    }
}
