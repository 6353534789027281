/*
 * Plain chapter model: a title plus its ordered paragraph list.
 */
package com.valrofen.reading.Dal.Book

data class BookChapter(
    val title: String,
    val content: List<ChapterParagraph>
)
