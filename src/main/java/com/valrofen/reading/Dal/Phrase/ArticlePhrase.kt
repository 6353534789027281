/*
 * Serializable map from string keys to lists of Phrase, stored under the serial name
 * phrase_holder.
 */
package com.valrofen.reading.Dal.Phrase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticlePhrase (
    @SerialName("phrase_holder")
    val phraseHolder: Map<String, List<Phrase>>
)
