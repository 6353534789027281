/*
 * kotlinx.serialization wrapper that decodes a response holding a list of collected sentence
 * analyses.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.Serializable

@Serializable
data class ArticleSentenceAnalysisCollectResponse(
    val collects: List<SentenceAnalysisCollect>
)
