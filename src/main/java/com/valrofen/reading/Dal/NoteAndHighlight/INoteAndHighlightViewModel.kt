/*
 * Declares what a highlight-and-note editor exposes: where the selected text sits (article,
 * paragraph, start and end offsets), its mark style and note, two status flags, and load, save and
 * delete actions.
 */
package com.valrofen.reading.Dal.NoteAndHighlight

/**
 * 批注与划线 ViewModel 接口
 */
interface INoteAndHighlightViewModel {
    var articleId: Int
    var paragraphIndex: Int
    var startOffset: Int
    var selectedText: String
    var markType: String
    var markColor: String
    var noteContent: String
    var isNoteSaved: Boolean
    var isExist: Boolean
    var endOffset: Int

    fun loadExistHighlight(highlight: UserHighlight)
    fun loadHighlight(
        articleId: Int,
        paragraphIndex: Int,
        startOffset: Int,
        endOffset: Int,
        selectedText: String
    )
    fun saveHighlight()
    fun saveNoteIfChanged()
    fun saveOnDisposeIfChanged()
    fun deleteHighlight()
    fun saveHighlightLocally()
}
