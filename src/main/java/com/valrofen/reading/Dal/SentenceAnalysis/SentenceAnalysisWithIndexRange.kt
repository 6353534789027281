/*
 * Pairs a decoded sentence analysis with its index_boundary list, reading the list's first two
 * entries as start and end.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SentenceAnalysisWithIndexRange(
    @SerialName("index_boundary")
    val indexRange: List<Int>,
    @SerialName("sentence_parse")
    val sentenceAnalysis:SentenceAnalysis,
)
{
    val start: Int get()
    {
        return indexRange.getOrNull(0)?:0
    }
    val end: Int get()
    {
        // A list shorter than two, such as [5], gives end 0 while start stays 5; an empty list
        // gives 0 for both.
        return indexRange.getOrNull(1)?:0
    }
}
