package com.valrofen.reading.View.Word

import androidx.compose.runtime.MutableState

import com.valrofen.reading.Dal.Word.WordQuizInArticleViewModel

import kotlinx.coroutines.delay

// Moves to the next quiz card after a short pause, then re-enables the bottom controls.
internal suspend fun nextCardAfterDelay(
    viewModel: WordQuizInArticleViewModel,
    enabled: MutableState<Boolean>
) {
    // Controls are re-enabled only after nextCard returns; cancelling during the delay leaves
    // enabled unchanged.
    delay(300)
    viewModel.nextCard()
    enabled.value = true
}
