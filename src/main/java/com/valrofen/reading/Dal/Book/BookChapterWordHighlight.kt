/*
 * Serializable pair of integer indices, written under the serial names p_index and w_index.
 */
package com.valrofen.reading.Dal.Book

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BookChapterWordHighlight(
    @SerialName("p_index") val pIndex: Int,
    @SerialName("w_index") val wIndex: Int
)
