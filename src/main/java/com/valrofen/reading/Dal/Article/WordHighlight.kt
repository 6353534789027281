/*
 * Holds a paragraph index and a word index, serialized under the keys p_index and w_index.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordHighlight(
    @SerialName("p_index") val pIndex: Int,
    @SerialName("w_index") val wIndex: Int,
)
