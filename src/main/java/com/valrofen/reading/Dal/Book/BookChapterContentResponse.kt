/*
 * Decodes the chapter content reply; its chapter_content key holds the article and translations.
 */
package com.valrofen.reading.Dal.Book

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BookChapterContentResponse(
    @SerialName("chapter_content") public val chapterContent: ChapterContentHolder,
)
