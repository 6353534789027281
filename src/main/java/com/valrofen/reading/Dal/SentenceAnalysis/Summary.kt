/*
 * Maps a JSON summary's SentencePattern and HardPoint keys into two required strings.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Summary(
    @SerialName("SentencePattern")
    val sentencePattern: String,
    @SerialName("HardPoint")
    val hardPoint: String
)
