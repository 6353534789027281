/*
 * Holds one quiz question about a word, decoded with kotlinx.serialization; JSON "question_type"
 * fills questionType, and context accepts null.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordQuiz(
    val word: String,
    val question: String,
    @SerialName("question_type")
    val questionType: Int,
    val options: List<String>,
    val answer: Int,
    val explanation: String,
    val context: WordQuizContext?
)
