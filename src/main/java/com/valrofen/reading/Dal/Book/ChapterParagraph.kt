/*
 * Serializable record of one chapter paragraph: its index, a type string and its text content.
 */
package com.valrofen.reading.Dal.Book

import kotlinx.serialization.Serializable

@Serializable
data class ChapterParagraph(
    val index: Int,
    val type: String,
    val content: String
)
