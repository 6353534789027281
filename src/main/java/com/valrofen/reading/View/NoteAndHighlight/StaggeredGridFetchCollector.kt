/*
 * Collects staggered-grid layout snapshots and requests the next batch of highlights when the
 * grid's last item becomes visible.
 */
package com.valrofen.reading.View.NoteAndHighlight

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridLayoutInfo

import com.valrofen.reading.Dal.NoteAndHighlight.NoteAndHighlightCollectViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class StaggeredGridFetchCollector(
    private val viewModel: NoteAndHighlightCollectViewModel
) : FlowCollector<LazyStaggeredGridLayoutInfo> {
    override suspend fun emit(value: LazyStaggeredGridLayoutInfo) {
        val last = value.visibleItemsInfo.lastOrNull()
        // For example, with 12 items the visible items must include index 11. Nothing is fetched
        // while no item is visible or isReadyToFetch is false.
        if (last != null && last.index >= value.totalItemsCount - 1 && viewModel.isReadyToFetch) {
            viewModel.fetchHighlightCollect()
        }
    }
}
