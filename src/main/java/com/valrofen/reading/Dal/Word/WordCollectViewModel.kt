/*
 * Loads a user's word list from the server one page at a time, in one of two modes: search history
 * or collected words. fetchWordCollect picks the endpoint by mode and sends an authorized GET on
 * the IO dispatcher. The decoded page is appended on the main thread, after which page advances
 * and isReadyToFetch reopens. isReadyToFetch is lowered at the start of each fetch so callers can
 * hold back further requests. refreshAndFetchWordCollect empties the list, restarts at page 1 and
 * raises refreshCount so replies to earlier requests are ignored.
 */
package com.valrofen.reading.Dal.Word

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.wordCollectInfoAddId
import com.valrofen.reading.Util.networkJson

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class WordCollectViewModel: IWordCollectViewModel {
    companion object{
        val shared = WordCollectViewModel()
    }

    /**
     * One-based number of the next page to request; it advances only after a non-empty page is
     * appended, so after pages 1 and 2 arrive it is 3.
     */
    var page = 1
    // Raised by each refresh, so a page requested before it is dropped instead of being added to
    // the new list.
    private var refreshCount = 0

    internal val client = OkHttpClient()
    /**
     * The SupervisorJob keeps one failed fetch from cancelling the scope, so later fetches can
     * still launch.
     */
    private val scope =  CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override var wordCollect: MutableList<WordCollectInfoWithId> = mutableStateListOf()

    /**
     * Lowered when a fetch starts and raised again on a non-empty page, a missing signature or any
     * exception; a page with no words leaves it false.
     */
    override var isReadyToFetch by mutableStateOf(true)

    /**
     * Mode 1 selects search history and mode 2 collected words; any other value only prints a
     * message and sends nothing.
     */
    override var mode by mutableIntStateOf(1)

    override fun fetchWordCollect(){

        when(mode){
            1 -> fetchUserWordSearchHistory()
            2 -> fetchUserWordCollect()
            else -> {
                println("undefined mode")
            }
        }
    }

    private fun fetchUserWordSearchHistory(){
        isReadyToFetch = false

        val userFormalSignature = MainViewModel.shared.userFormalSignature
        // Without a signature no request is sent, and the flag is raised again at once.
        if (userFormalSignature == null){
            isReadyToFetch  = true
            return
        }
        // Records the refresh generation at the moment this request is issued.
        val requestRefreshCount = refreshCount

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("${requestDomain}api/word/v1/word/search/history/page?page=${page}")
                            .get()
                            .header("Content-Type","application/json")
                            .header("Authorization", "Bearer $userFormalSignature")
                            .build()
                    ).execute()
                }

                response.use {
                    // Non-success statuses and missing bodies become IOExceptions, so the catch
                    // below treats them like network failures.
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    val body = it.body?.string() ?: throw IOException("Empty response")

                    val decoded = networkJson.decodeFromString<WordCollectResponse>(body)

                    withContext(Dispatchers.Main) {
                        // A refresh since this request started means the page belongs to the
                        // cleared list, so it is not added.
                        if (requestRefreshCount != refreshCount) return@withContext
                        // Null or empty words mark the end of the list, which leaves page
                        // unchanged and the flag false.
                        if (decoded.words?.isNotEmpty() == true){
                            wordCollect.addAll(wordCollectInfoAddId(decoded.words))
                            page += 1
                            isReadyToFetch = true
                        }
                    }
                }
            }
            catch (e: Exception) {
                // This also catches JSON decoding errors, not only network ones.
                println("fetchUserWordSearchHistory failed: ${e.message}")
                isReadyToFetch = true
            }
        }
    }

    /**
     * Follows the same flow as fetchUserWordSearchHistory, but against the collected-words
     * endpoint.
     */
    private fun fetchUserWordCollect(){
        isReadyToFetch = false

        val userFormalSignature = MainViewModel.shared.userFormalSignature
        if (userFormalSignature == null){
            isReadyToFetch  = true
            return
        }
        val requestRefreshCount = refreshCount

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("${requestDomain}api/user/v1/user/word/collect/page?page=${page}")
                            .get()
                            .header("Content-Type","application/json")
                            .header("Authorization", "Bearer $userFormalSignature")
                            .build()
                    ).execute()
                }

                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                    val body = it.body?.string() ?: throw IOException("Empty response")

                    val decoded = networkJson.decodeFromString<WordCollectResponse>(body)

                    withContext(Dispatchers.Main) {
                        if (requestRefreshCount != refreshCount) return@withContext
                        if (decoded.words?.isNotEmpty() == true){
                            wordCollect.addAll(wordCollectInfoAddId(decoded.words))
                            page += 1
                            isReadyToFetch = true
                        }
                    }
                }
            }
            catch (e: Exception) {
                println("fetchUserWordCollect failed: ${e.message}")
                isReadyToFetch = true
            }
        }
    }

    override fun refreshAndFetchWordCollect(){
        // refreshCount is raised before the list is cleared, so any reply still in flight finds a
        // mismatch. fetchWordCollect does not check isReadyToFetch, so the new request goes out
        // even while an older one is pending.
        refreshCount += 1
        wordCollect.clear()
        page = 1
        fetchWordCollect()
    }
}
