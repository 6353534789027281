// PENDING: temporary placeholder; must be gone before landing.
package com.valrofen.reading.View.SentenceAnalysis

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel

@Composable
fun SentenceAnalysisView(viewModel: SentenceAnalysisViewModel, modifier: Modifier) {}
@Composable
fun SentenceSplitView(viewModel: SentenceAnalysisViewModel) {}
