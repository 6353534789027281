package com.valrofen.reading.View.Word

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridLayoutInfo

import com.valrofen.reading.Dal.Word.IWordCollectViewModel

import kotlinx.coroutines.flow.FlowCollector

// Fetches the next page of collected words once the last grid item becomes visible.
internal class StaggeredGridLoadMoreCollector(
    private val viewModel: IWordCollectViewModel
) : FlowCollector<LazyStaggeredGridLayoutInfo> {
    override suspend fun emit(value: LazyStaggeredGridLayoutInfo) {
        // An empty layout has no visible items and no last index to compare, so nothing is
        // fetched.
        val lastVisibleItem = value.visibleItemsInfo.lastOrNull() ?: return
        // Every layout emission at the end of the grid reaches here, so isReadyToFetch is the only
        // gate on repeat requests.
        if (lastVisibleItem.index >= value.totalItemsCount - 1 && viewModel.isReadyToFetch) {
            viewModel.fetchWordCollect()
        }
    }
}
