/*
 * Serializable wrapper pairing a ChapterArticle with a string-to-string translate map.
 */
package com.valrofen.reading.Dal.Book

import kotlinx.serialization.Serializable

@Serializable
data class ChapterContentHolder(
    val article: ChapterArticle,
    val translate: Map<String, String>
)
