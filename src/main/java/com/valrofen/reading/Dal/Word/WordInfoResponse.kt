/*
 * Decodes a response whose JSON object holds a WordInfo under "word_info".
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordInfoResponse(
    @SerialName("word_info")
    val wordInfo: WordInfo
)
