// PENDING: temporary placeholder; must be gone before landing.
package com.valrofen.reading.View.Word

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridLayoutInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.valrofen.reading.Dal.Word.IWordCollectViewModel
import com.valrofen.reading.Dal.Word.IWordViewModel
import com.valrofen.reading.Dal.Word.WordCollectInfoWithId
import com.valrofen.reading.Manager.DeviceManager
import kotlinx.coroutines.flow.FlowCollector

@Composable fun WordSpeechView(viewModel: IWordViewModel) {}
@Composable fun WordTranslationView(viewModel: IWordViewModel) {}
@Composable fun gridWordCollectItem(item: WordCollectInfoWithId, manager: DeviceManager, model: IWordCollectViewModel, isReviewMode: MutableState<Boolean>) {}
@Composable fun listWordCollectItem(item: WordCollectInfoWithId, manager: DeviceManager, model: IWordCollectViewModel, isReviewMode: MutableState<Boolean>) {}
