/*
 * Wraps the JSON object whose collects array decodes into SentenceAnalysisCollect entries.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SentenceAnalysisCollectResponse(
    @SerialName("collects") val collects: List<SentenceAnalysisCollect>
)
