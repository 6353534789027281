/*
 * Outer response envelope whose single field nests the keyed parse holder.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleSentenceParseResponse(
    @SerialName("sentence_parse_holder")
    val sentenceParseHolder: ArticleSentenceParseHolder
)
