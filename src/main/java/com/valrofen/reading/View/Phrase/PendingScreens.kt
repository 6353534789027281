// PENDING: temporary placeholder; must be gone before landing.
package com.valrofen.reading.View.Phrase

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valrofen.reading.Dal.Phrase.PhraseCollectViewModel

@Composable
fun PhraseCollectView(viewModel: PhraseCollectViewModel, modifier: Modifier) {}
