package com.valrofen.reading.View.SentenceAnalysis

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel

/**
 * New item lambda per call; renders SentenceTranslateView from the captured viewModel.
 */
internal fun sentenceAnalysisFullSizeViewItem3(
    viewModel: SentenceAnalysisViewModel
): @Composable LazyItemScope.() -> Unit = {
    SentenceTranslateView(viewModel)
}
