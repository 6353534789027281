package com.valrofen.reading.View.SentenceAnalysis

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel

/**
 * New item lambda per call showing the summary, with 10dp padding below it.
 */
internal fun sentenceAnalysisFullSizeViewItem6(
    viewModel: SentenceAnalysisViewModel
): @Composable LazyItemScope.() -> Unit = {
    SummaryView(viewModel, Modifier.padding(bottom = 10.dp))
}
