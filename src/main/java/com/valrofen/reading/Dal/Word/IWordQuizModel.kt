/*
 * Contract for a word quiz that handles each answer per quiz type.
 */
package com.valrofen.reading.Dal.Word

interface IWordQuizModel {
    var isShowExplanation: Boolean

    fun handleAnswer(
        word: String,
        isCorrect: Boolean,
        quizType: Int,
    )

    fun showBottomView()
}
