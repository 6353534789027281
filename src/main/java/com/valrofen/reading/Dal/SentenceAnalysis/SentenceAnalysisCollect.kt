/*
 * Holds one collected sentence analysis decoded from JSON, located by article, paragraph and
 * start/end offsets.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown keys are ignored; sentenceAnalysis may be null, and createdAt stays unparsed text.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class SentenceAnalysisCollect(
    @SerialName("article_id") val articleID: Int,
    @SerialName("paragraph_index") val paragraphIndex: Int,
    @SerialName("start_offset") val startOffset: Int,
    @SerialName("end_offset") val endOffset: Int,
    @SerialName("sentence_analysis") val sentenceAnalysis: SentenceAnalysis?,
    @SerialName("created_at") val createdAt: String
)
