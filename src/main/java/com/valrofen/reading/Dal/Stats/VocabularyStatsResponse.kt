/*
 * Wraps the vocabulary statistics under the JSON key vocabulary_stats for kotlinx serialization.
 */
package com.valrofen.reading.Dal.Stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VocabularyStatsResponse(
    @SerialName("vocabulary_stats")
    val vocabularyStats: VocabularyStats,
)
