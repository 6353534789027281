/*
 * Decodes a JSON object whose word_info_in_context key holds one string.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordInfoInContextResponse(
    @SerialName("word_info_in_context")
    val wordInfoInContext: String
)
