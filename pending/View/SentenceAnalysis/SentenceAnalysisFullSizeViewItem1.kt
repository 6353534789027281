package com.valrofen.reading.View.SentenceAnalysis

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel

/**
 * Item content showing the title with 10dp top spacing; the true flag is passed unchanged.
 */
internal fun sentenceAnalysisFullSizeViewItem1(
    viewModel: SentenceAnalysisViewModel
): @Composable LazyItemScope.() -> Unit = {
    SentenceAnalysisTitleView(viewModel, true, Modifier.padding(top = 10.dp))
}
