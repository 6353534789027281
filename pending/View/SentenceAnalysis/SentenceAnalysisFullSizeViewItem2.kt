package com.valrofen.reading.View.SentenceAnalysis

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel

/**
 * Each call builds a new item lambda capturing viewModel for SentenceSplitView.
 */
internal fun sentenceAnalysisFullSizeViewItem2(
    viewModel: SentenceAnalysisViewModel
): @Composable LazyItemScope.() -> Unit = {
    SentenceSplitView(viewModel)
}
