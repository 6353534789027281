/*
 * Serializable record of a collected word, its article and paragraph position, translation and
 * creation time.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordCollectInfo(
    val word: String,
    @SerialName("article_id") val articleId: Int,
    @SerialName("paragraph_index") val paragraphIndex: Int,
    val translation: String,
    @SerialName("word_in_article") val wordInArticle: String,
    @SerialName("create_time") val createdAt: String,
)
