/*
 * Serializable chapter article: a title plus an ordered list of ChapterParagraph entries.
 */
package com.valrofen.reading.Dal.Book

import kotlinx.serialization.Serializable

@Serializable
data class ChapterArticle(
    val title: String,
    val content: List<ChapterParagraph>
)
