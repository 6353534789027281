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

@Composable fun WordQuizView(modifier: Modifier) {}
@Composable fun WordQuizInArticleView(modifier: Modifier) {}
@Composable fun WordReviewView(modifier: Modifier) {}
@Composable fun WordReviewFinishView(modifier: Modifier) {}
@Composable fun gridHeaderView(showVocabularyStats: State<Boolean>) {}
@Composable fun listHeaderView(showVocabularyStats: State<Boolean>) {}
@Composable fun gridWordCollectItem(item: WordCollectInfoWithId, manager: DeviceManager, model: IWordCollectViewModel, isReviewMode: MutableState<Boolean>) {}
@Composable fun listWordCollectItem(item: WordCollectInfoWithId, manager: DeviceManager, model: IWordCollectViewModel, isReviewMode: MutableState<Boolean>) {}
@Composable fun WordCollectViewFooter() {}
class WordCollectViewCollector2(val viewModel: IWordCollectViewModel) : FlowCollector<LazyStaggeredGridLayoutInfo> { override suspend fun emit(value: LazyStaggeredGridLayoutInfo) {} }
class WordCollectViewCollector3(val viewModel: IWordCollectViewModel) : FlowCollector<LazyListLayoutInfo> { override suspend fun emit(value: LazyListLayoutInfo) {} }
