/*
 * Holds a word lookup result decoded with kotlinx.serialization; @SerialName maps snake_case JSON
 * keys onto the properties, while wfs and prototype use their own names as keys.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordInfo(
    @SerialName("us_phone")
    val usPhone: String,
    @SerialName("uk_phone")
    val ukPhone: String,
    @SerialName("us_speech")
    val usSpeech: String,
    @SerialName("uk_speech")
    val ukSpeech: String,
    @SerialName("trs")
    val trans: List<Translation>,
    val wfs: List<WF>,
    val prototype: String,
    @SerialName("return_phrase")
    val returnPhrase: String,
)
