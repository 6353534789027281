/*
 * Keyed collection of sentence analyses, each list entry carrying an index range.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleSentenceParseHolder(
    @SerialName("sentence_parses")
    val sentenceParses: Map<String, List<SentenceAnalysisWithIndexRange>>
)
