/*
 * Serializable wrapper that maps the JSON key word_quiz_list to a list of WordQuiz.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordQuizResponse(
    @SerialName("word_quiz_list")
    val wordQuizList : List<WordQuiz>
)
