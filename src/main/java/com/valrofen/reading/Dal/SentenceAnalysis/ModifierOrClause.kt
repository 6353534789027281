/*
 * Holds one modifier or clause as pattern, content and function strings, serialized under
 * capitalized JSON keys.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModifierOrClause(
    @SerialName("Pattern") val pattern: String,
    @SerialName("Content") val content: String,
    @SerialName("Function") val function: String
)
