/*
 * Runs one review batch through the same card stack and bottom bar as the article quiz, but on a
 * WordQuizViewModel of its own. Next moves on at once through nextCard, with no delay and no tap
 * guard. On the last quiz, finishQuiz closes this view and opens the result view.
 */
package com.valrofen.reading.View.Word

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Dal.Word.WordQuizViewModel
import com.valrofen.reading.Manager.ViewLogicManager

// 单词复习：WordReviewView 取到的一批测验
@Composable
fun WordQuizView(
    modifier: Modifier = Modifier
) {
    // This batch gets an instance of its own: init takes the quizzes fetched into shared and leaves
    // shared empty for the next fetch.
    val viewModel = remember { WordQuizViewModel().apply { init() } }

    // System back and the top bar both go through closeWordQuizView, so closing works the same
    // whichever one is used.
    BackHandler { ViewLogicManager.shared.closeWordQuizView() }

    Column(modifier = modifier.background(Color.White)) {
        quizTopBarView(title = "单词复习", onBack = { ViewLogicManager.shared.closeWordQuizView() })
        WordQuizCardStack(viewModel.cardDataList, viewModel.indexOffset, viewModel, Modifier.weight(1f))
        if (viewModel.isShowBottomView) {
            WordQuizBottomView(
                isLastQuiz = viewModel.isLastQuiz(),
                onExplanation = { viewModel.showExplanationToggle() },
                onNext = {
                    if (viewModel.isLastQuiz()) {
                        // The last quiz leads to the result view instead of a plain close.
                        finishQuiz(viewModel)
                    } else {
                        // Steps straight to the next card; nothing stops a fast second tap from
                        // stepping twice.
                        viewModel.nextCard()
                    }
                }
            )
        }
    }
}

/**
 * closeWordQuizView replaces shared, so the counts are put into the new shared afterwards, where
 * WordReviewFinishView reads them.
 */
private fun finishQuiz(viewModel: WordQuizViewModel) {
    ViewLogicManager.shared.closeWordQuizView()
    viewModel.putAnswerCnt()
    // Set last, so when the finish view reads the counts from shared they are already in place.
    ViewStateModel.shared.isShowWordReviewFinishView = true
}
