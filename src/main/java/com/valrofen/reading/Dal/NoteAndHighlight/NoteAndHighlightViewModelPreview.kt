/*
 * Implements the highlight-and-note editor contract in memory, printing to standard output instead
 * of persisting. The one exception is saveHighlightLocally, which hands a UserHighlight to
 * ArticleNoteAndHighlightModel.shared. Mark type, color, note and the two flags are backed by
 * Compose state, while the position fields are plain properties. A load method fills the fields
 * and a last-saved snapshot. The two save-if-changed methods compare against that snapshot, and
 * saveHighlight refreshes it.
 */
package com.valrofen.reading.Dal.NoteAndHighlight

import androidx.compose.runtime.mutableStateOf

/**
 * 预览版本的ViewModel，不使用AndroidViewModel，不涉及Application Context
 */
class NoteAndHighlightViewModelPreview : INoteAndHighlightViewModel {
    override var articleId: Int = 0
    override var paragraphIndex: Int = 0
    override var startOffset: Int = 0
    override var endOffset: Int = 0
    override var selectedText: String = ""
    
    // 批注相关字段
    private val markTypeState = mutableStateOf("")
    /**
     * Reads and writes go through markTypeState, so a composable reading markType recomposes when
     * it is set; the properties below follow the same pattern.
     */
    override var markType: String
        get() = markTypeState.value
        set(value) {
            markTypeState.value = value
        }
    
    private val markColorState = mutableStateOf("")
    override var markColor: String
        get() = markColorState.value
        set(value) {
            markColorState.value = value
        }
    
    private val noteContentState = mutableStateOf("")
    override var noteContent: String
        get() = noteContentState.value
        set(value) {
            noteContentState.value = value
        }
    
    // 状态字段
    private val isNoteSavedState = mutableStateOf(false)
    override var isNoteSaved: Boolean
        get() = isNoteSavedState.value
        set(value) {
            isNoteSavedState.value = value
        }
    
    private val isExistState = mutableStateOf(false)
    override var isExist: Boolean
        get() = isExistState.value
        set(value) {
            isExistState.value = value
        }
    
    // 最后保存的状态（用于对比是否有变化）
    private var lastSavedMarkType: String = ""
    /**
     * A field that differs from its snapshot is an unsaved edit: markColor "RED" against a
     * snapshot of "YELLOW" makes saveOnDisposeIfChanged call saveHighlight.
     */
    private var lastSavedMarkColor: String = ""
    private var lastSavedNoteContent: String = ""
    
    /**
     * 加载已存在的批注数据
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
        // isExist is set only here; loadHighlight leaves it unchanged.
        isExist = true
        
        // 保存当前状态用于后续对比
        lastSavedMarkType = highlight.markType
        // The snapshot is taken from the loaded values, so opening an existing highlight does not
        // by itself count as a change.
        lastSavedMarkColor = highlight.markColor
        lastSavedNoteContent = highlight.noteContent
    }
    
    /**
     * 加载划线数据并初始化
     */
    override fun loadHighlight(
        articleId: Int,
        paragraphIndex: Int,
        startOffset: Int,
        endOffset: Int,
        selectedText: String
    ) {
        this.articleId = articleId
        this.paragraphIndex = paragraphIndex
        this.startOffset = startOffset
        this.endOffset = endOffset
        this.selectedText = selectedText
        
        // 设置默认值
        markType = "SOLID"
        // A new highlight starts as SOLID and YELLOW with an empty note, and the snapshot matches
        // these defaults.
        markColor = "YELLOW"
        noteContent = ""
        
        // 记录初始状态用于后续对比
        lastSavedMarkType = markType
        lastSavedMarkColor = markColor
        lastSavedNoteContent = noteContent
        
        // 保存划线
        saveHighlight()
    }
    
    /**
     * 保存划线
     */
    override fun saveHighlight() {
        // The snapshot refresh after this log line is what clears any pending change.
        println("Preview: 保存划线 - articleId: $articleId, color: $markColor, note: $noteContent")
        // 更新最后保存的状态
        lastSavedMarkType = markType
        lastSavedMarkColor = markColor
        lastSavedNoteContent = noteContent
    }
    
    /**
     * 删除划线
     */
    override fun deleteHighlight() {
        println("Preview: 删除划线 - articleId: $articleId")
    }
    
    /**
     * 如果笔记内容有变化则保存，并标记笔记已保存
     */
    override fun saveNoteIfChanged() {
        // Only the note is compared here, so a changed mark type or color alone triggers no save.
        if (noteContent != lastSavedNoteContent) {
            saveHighlight()
        }
        // This flag is set even when nothing was saved, and this class never resets it to false.
        isNoteSaved = true
    }
    
    /**
     * dispose时保存数据（如果有变化）
     */
    override fun saveOnDisposeIfChanged() {
        // 如果数据没有变化，不保存
        if (markType == lastSavedMarkType &&
            markColor == lastSavedMarkColor &&
            noteContent == lastSavedNoteContent) {
            return
        }
        
        saveHighlight()
    }

    /**
     * Builds a UserHighlight from the current fields, passing an empty string as the last
     * argument; unlike saveHighlight, it leaves the snapshot untouched.
     */
    override fun saveHighlightLocally() {
        // 使用 ArticleNoteAndHighlightModel 在预览中保存数据
        ArticleNoteAndHighlightModel.shared.addOrUpdateHighlightLocally(
            UserHighlight(
                articleId = articleId,
                paragraphIndex = paragraphIndex,
                startOffset = startOffset,
                endOffset = endOffset,
                highlightedText = selectedText,
                markType = markType,
                markColor = markColor,
                noteContent = noteContent,
                ""
            )
        )
    }
}
