/*
 * Serializable phrase paired with its translation, read from JSON key "translation".
 */
package com.valrofen.reading.Dal.Phrase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Phrase(
    val phrase: String,
    @SerialName("translation") val trans: String
)
