/*
 * Maps one split sentence part from the JSON keys Text, Type and TypeNumber, each required when
 * decoding.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SentenceSplitPart(
    @SerialName("Text")
    val text: String,
    @SerialName("Type")
    val type: String,
    @SerialName("TypeNumber")
    val typeNumber: Int
)
