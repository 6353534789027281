package com.valrofen.reading.View.Word

import androidx.compose.foundation.lazy.LazyListLayoutInfo

import com.valrofen.reading.Dal.Word.IWordCollectViewModel

import kotlinx.coroutines.flow.FlowCollector

// Fetches the next page of collected words once the last list item becomes visible.
internal class LazyListLoadMoreCollector(
    private val viewModel: IWordCollectViewModel
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        // With no visible items there is no last index to test, so return without fetching.
        val lastVisibleItem = value.visibleItemsInfo.lastOrNull() ?: return
        // Each layout emission at the list end reaches here; isReadyToFetch alone gates repeat
        // requests.
        if (lastVisibleItem.index >= value.totalItemsCount - 1 && viewModel.isReadyToFetch) {
            viewModel.fetchWordCollect()
        }
    }
}
