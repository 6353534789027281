/*
 * Holds a main clause's trunk, subject, predicate and object as strings, serialized under
 * capitalized JSON keys.
 */
package com.valrofen.reading.Dal.SentenceAnalysis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MainClause(
    @SerialName("Trunk") val trunk: String,
    @SerialName("Subject") val subject: String,
    @SerialName("Predicate") val predicate: String,
    @SerialName("Object") val `object`: String
)
