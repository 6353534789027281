/*
 * Serializable wrapper holding one ArticlePhrase under the serial name article_phrase.
 */
package com.valrofen.reading.Dal.Phrase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticlePhraseResponse(
    @SerialName("article_phrase")
    val articlePhrase: ArticlePhrase
)
