/*
 * Serializable record of a word's article ID, paragraph index and in-article form, with snake_case
 * JSON keys.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordQuizContext(
    @SerialName("article_id")
    val articleID: Int,
    @SerialName("paragraph_index")
    val paragraphIndex: Int,
    @SerialName("word_in_article")
    val wordInArticle: String,
)
