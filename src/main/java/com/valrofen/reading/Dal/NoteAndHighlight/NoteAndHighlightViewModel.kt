/*
 * Holds the editing state of one text highlight (its article position, selected text, mark style
 * and note) and keeps it in step with the server over HTTP. A highlight enters through
 * loadExistHighlight for one already stored, or through loadHighlight for a new selection, which
 * posts it at once. Later saves, the delete and the dispose check all read these same fields. Each
 * request runs as a coroutine in this object's scope, does the blocking network call on the IO
 * dispatcher and, on success, updates the shared article and collect models on the main
 * dispatcher. The lastSaved fields hold the style and note the server last confirmed, so saves are
 * skipped when nothing changed.
 */
package com.valrofen.reading.Dal.NoteAndHighlight

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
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

class NoteAndHighlightViewModel: INoteAndHighlightViewModel {
    val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed request from cancelling other requests in the scope; nothing
     * in this class cancels the scope, so requests started just before the editor closes still run
     * to the end.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override var articleId = 0

    /**
     * Together with articleId these three values identify the highlight: the delete body sends
     * them and both local removals match on them.
     */
    override var paragraphIndex = 0
    override var startOffset = 0
    override var endOffset = 0
    override var selectedText = ""
    /**
     * Only the style, note and flag fields are Compose state, so the UI recomposes when they
     * change; the position fields and selectedText are plain vars and are not observed.
     */
    override var markType by mutableStateOf("")
    override var markColor by mutableStateOf("")
    override var noteContent by mutableStateOf("")
    override var isNoteSaved by mutableStateOf(false)

    override var isExist by mutableStateOf(false)

    /**
     * Baseline of the values the server last accepted; saveNoteIfChanged and
     * saveOnDisposeIfChanged compare the live fields against it.
     */
    private var lastSavedMarkType = ""
    private var lastSavedMarkColor = ""
    private var lastSavedNoteContent = ""

    /**
     * Set by deleteHighlight and never reset, so saveOnDisposeIfChanged cannot post a deleted
     * highlight again.
     */
    private var isDeleted = false

    /**
     * Sets the baseline to the stored values, so opening and then closing the editor without edits
     * sends no request.
     */
    override fun loadExistHighlight(highlight: UserHighlight) {
        articleId = highlight.articleId
        paragraphIndex = highlight.paragraphIndex
        startOffset = highlight.startOffset
        endOffset = highlight.endOffset
        selectedText = highlight.highlightedText
        markType = highlight.markType
        markColor = highlight.markColor
        noteContent = highlight.noteContent
        isExist = true

        lastSavedMarkType = highlight.markType
        lastSavedMarkColor = highlight.markColor
        lastSavedNoteContent = highlight.noteContent
    }


    /**
     * isExist is left unchanged here. The baseline equals the defaults, so closing without edits
     * does not post a second time.
     */
    override fun loadHighlight(
        articleId: Int,
        paragraphIndex: Int,
        startOffset: Int,
        endOffset: Int,
        selectedText: String) {

        this.articleId = articleId
        this.paragraphIndex = paragraphIndex
        this.startOffset = startOffset
        this.endOffset = endOffset
        this.selectedText = selectedText
        markType = "SOLID"
        markColor = "YELLOW"
        noteContent = ""

        lastSavedMarkType = markType
        lastSavedMarkColor = markColor
        lastSavedNoteContent = noteContent

        saveHighlight()
    }


    override fun saveHighlight() {
        // 保存高亮
        val accessToken = MainViewModel.shared.userFormalSignature ?: return
        // The style and note are taken when saveHighlight is called; they become the saved
        // baseline only if this request succeeds, so later edits are still saved on dispose.
        val sentMarkType = markType
        val sentMarkColor = markColor
        val sentNoteContent = noteContent

        scope.launch {
            try {
                // Building the JSON and the blocking execute run on the IO dispatcher; a network
                // failure throws and lands in the catch below.
                val response = withContext(Dispatchers.IO) {
                    val json = buildJsonObject {
                        put("article_id", articleId)
                        put("paragraph_index", paragraphIndex)
                        put("start_offset", startOffset)
                        put("end_offset", endOffset)
                        put("highlighted_text", selectedText)
                        put("mark_type", sentMarkType)
                        put("mark_color", sentMarkColor)
                        put("note_content", sentNoteContent)
                    }

                    val body = json.toString().toRequestBody("application/json".toMediaType())

                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/highlight/save")
                        .post(body)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $accessToken")
                        .build()

                    client.newCall(request).execute()
                }

                // use closes the response whether the status check passes or throws. A non-2xx
                // code becomes an IOException, so neither the baseline nor the shared models
                // change.
                response.use {
                    if (!response.isSuccessful) throw IOException("HTTP error: ${response.code}")

                    // The highlight built below reads the live fields, not the sent copies, so
                    // edits made while the request was in flight appear in the local models.
                    withContext(Dispatchers.Main) {
                        lastSavedMarkType = sentMarkType
                        lastSavedMarkColor = sentMarkColor
                        lastSavedNoteContent = sentNoteContent

                        // updatedAt is left empty here.
                        val highlight = UserHighlight(
                            articleId = articleId,
                            paragraphIndex = paragraphIndex,    
                            startOffset = startOffset,
                            endOffset = endOffset,
                            highlightedText = selectedText,
                            markType = markType,
                            markColor = markColor,
                            noteContent = noteContent,
                            updatedAt = ""
                        )
                        ArticleNoteAndHighlightModel.shared.addOrUpdateHighlightLocally(highlight)
                        // 通知 Collect ViewModel 更新
                        NoteAndHighlightCollectViewModel.shared.addOrUpdateHighlightFromCollect(highlight)
                    }
                }
            } catch (e: Exception) {
                // Failures are only printed: no state is rolled back, nothing is retried and
                // callers get no signal.
                println("saveHighlight failed: ${e.message}")
            }
        }
    }

    override fun deleteHighlight() {
        // Set before the token check, so the dispose save is suppressed even when no delete
        // request is sent.
        isDeleted = true

        val accessToken = MainViewModel.shared.userFormalSignature ?: return

        scope.launch {
            try {
                // The body carries only the position fields, with no style or note.
                val response = withContext(Dispatchers.IO) {
                    val json = buildJsonObject {
                        put("article_id", articleId)
                        put("paragraph_index", paragraphIndex)
                        put("start_offset", startOffset)
                        put("end_offset", endOffset)
                    }

                    val body = json.toString().toRequestBody("application/json".toMediaType())

                    val request = Request.Builder()
                        .url("${requestDomain}api/user/v1/user/highlight/delete")
                        .delete(body)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $accessToken")
                        .build()

                    client.newCall(request).execute()
                }

                response.use {
                    // On failure both local models keep the highlight while isDeleted stays true.
                    if (!response.isSuccessful) throw IOException("HTTP error: ${response.code}, ${response.body}")

                    withContext(Dispatchers.Main) {
                        // The article model matches only on paragraph and offsets, while the
                        // collect model also needs articleId.
                        ArticleNoteAndHighlightModel.shared.removeHighlightLocally(paragraphIndex, startOffset, endOffset)
                        NoteAndHighlightCollectViewModel.shared.removeHighlightFromCollect(articleId, paragraphIndex, startOffset, endOffset)
                    }
                }
            } catch (e: Exception) {
                println("deleteHighlight failed: ${e.message}")
            }
        }
    }

    /**
     * Only the note is compared, not the style. isNoteSaved turns true at once, before the
     * asynchronous save finishes and even if it later fails.
     */
    override fun saveNoteIfChanged() {
        if (noteContent != lastSavedNoteContent) {
            saveHighlight()
        }
        isNoteSaved = true
    }

    /**
     * Any difference in style, color or note from the baseline triggers one full save of all
     * fields.
     */
    override fun saveOnDisposeIfChanged() {
        if (isDeleted) return
        val isChanged =
            markType != lastSavedMarkType ||
                    markColor != lastSavedMarkColor ||
                    noteContent != lastSavedNoteContent

        if (isChanged) {
            saveHighlight()
        }
    }

    /**
     * Updates only the article model: no request, no baseline change and no collect update, so a
     * later dispose can still post these values.
     */
    override fun saveHighlightLocally() {
        val highlight = UserHighlight(
            articleId = articleId,
            paragraphIndex = paragraphIndex,
            startOffset = startOffset,
            endOffset = endOffset,
            highlightedText = selectedText,
            markType = markType,
            markColor = markColor,
            noteContent = noteContent,
            updatedAt = ""
        )
        ArticleNoteAndHighlightModel.shared.addOrUpdateHighlightLocally(highlight)
    }
}
