/*
 * Collects lazy grid layout snapshots and asks the view model to fetch more words once the grid's
 * final item is on screen.
 */
package com.valrofen.reading.View.Stats

import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import com.valrofen.reading.Dal.Stats.VocabularyStarMapLevelDetailViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class LazyGridLoadMoreCollector(
    private val viewModel: VocabularyStarMapLevelDetailViewModel,
) : FlowCollector<LazyGridLayoutInfo> {
    override suspend fun emit(value: LazyGridLayoutInfo) {
        val lastVisibleItemIndex = value.visibleItemsInfo.lastOrNull()?.index ?: return
        // With 20 items, index 19 must be visible and isReadyToFetch true; an empty grid already
        // returned above.
        if (lastVisibleItemIndex >= value.totalItemsCount - 1 && viewModel.isReadyToFetch) {
            viewModel.fetchUserWordsByLevel()
        }
    }
}
