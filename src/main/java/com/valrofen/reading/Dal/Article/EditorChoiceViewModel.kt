/*
 * Fetches the editor's-choice sections and their article lists from the server and publishes them
 * as Compose state. fetchEditorChoice launches a coroutine that runs a blocking GET on the IO
 * dispatcher, authenticated with MainViewModel's user signature. It decodes the JSON into
 * GetEditorChoiceResponse, then switches to the main thread to fill sections, sectionNames and
 * articleInfos before raising isFetchFinished.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.articleInfoAddIdAndCollectModel
import com.valrofen.reading.Util.networkJson
import com.valrofen.reading.View.Article.EditorChoiceSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class EditorChoiceViewModel {
    companion object {
        val shared = EditorChoiceViewModel()
    }

    val client = OkHttpClient()
    /**
     * SupervisorJob keeps a failed fetch from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // 定义状态
    var sections by mutableStateOf<List<String>>(emptyList())
    val sectionNames = mutableStateMapOf<String, String>()
    val articleInfos = mutableStateMapOf<String, List<ArticleInfo>>()
    var currentSection by mutableStateOf("")
    var isFetchFinished by mutableStateOf(false)

    fun fetchEditorChoice() {
        // The signature is read once, at call time, before the coroutine starts.
        val userSignature = MainViewModel.shared.userSignature

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/recommend/v1/get/editor/choice")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    client.newCall(request).execute()
                }

                // use closes the response even when a check below throws.
                response.use { res ->
                    if (!res.isSuccessful) throw IOException("HTTP error: ${res.code}")
                    // A null body becomes an IOException and is handled by the catch below.
                    val jsonString = res.body?.string() ?: throw IOException("Empty response")

                    val decodedData = networkJson.decodeFromString<GetEditorChoiceResponse>(jsonString)

                    // 提交结果，确保在主线程更新 Compose 状态
                    withContext(Dispatchers.Main) {

                        // Items missing key or value, or whose key matches no EditorChoiceSection
                        // rawValue, are dropped; an unknown key "x" is skipped entirely.
                        decodedData.sections.forEach { item ->
                            val key = item["key"]
                            val value = item["value"]

                            if (key != null && value != null) {
                                // 验证 key 是否为 EditorChoiceSection 的合法 rawValue
                                if (EditorChoiceSection.entries.any { it.rawValue == key }) {
                                    sections += key
                                    sectionNames[key] = value
                                }
                            }
                        }

                        decodedData.articleInfos.forEach { (key, value) ->
                            articleInfos[key] = articleInfoAddIdAndCollectModel(value)
                        }

                        // This is set only after both maps are filled, and only on success.
                        isFetchFinished = true
                    }
                }
            } catch (e: Exception) {
                // HTTP, empty-body and decoding failures all end here, leaving isFetchFinished
                // unchanged.
                println("fetchEditorChoice failed: ${e.message}")
            }
        }
    }
}
