package com.valrofen.reading.Dal.NoteAndHighlight

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 高亮/笔记
 */
@Serializable
data class UserHighlight(
    @SerialName("article_id")        val articleId: Int,
    @SerialName("paragraph_index")   val paragraphIndex: Int,
    @SerialName("start_offset")      val startOffset: Int,
    @SerialName("end_offset")        val endOffset: Int,
    @SerialName("highlighted_text")  val highlightedText: String,
    @SerialName("mark_type")         val markType: String,
    @SerialName("mark_color")        val markColor: String,
    @SerialName("note_content")      val noteContent: String,
    @SerialName("updated_at")        val updatedAt: String
)
