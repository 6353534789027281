/*
 * Holds one word's US and UK phonetic and speech values, a review time, and its source article and
 * paragraph, with @SerialName mapping snake_case JSON keys onto these properties.
 */
package com.valrofen.reading.Dal.Stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only word is var, so it can change after decoding; timeToReview stays raw text.
 */
@Serializable
data class StarMapWord(
    var word: String,
    @SerialName("us_phone") val usPhone: String,
    @SerialName("uk_phone") val ukPhone: String,

    @SerialName("us_speech") val usSpeech: String,
    @SerialName("uk_speech") val ukSpeech: String,

    @SerialName("time_to_review") val timeToReview: String,
    @SerialName("article_id") val articleID: Int,
    @SerialName("paragraph_index") val paragraphIndex: Int,
    @SerialName("word_in_article") val wordInArticle: String,
)
