/*
 * Collects lazy-list layout snapshots and asks the view model for more highlights once the final
 * item is on screen.
 */
package com.valrofen.reading.View.NoteAndHighlight

import androidx.compose.foundation.lazy.LazyListLayoutInfo

import com.valrofen.reading.Dal.NoteAndHighlight.NoteAndHighlightCollectViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class LazyListFetchCollector(
    private val viewModel: NoteAndHighlightCollectViewModel
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        val last = value.visibleItemsInfo.lastOrNull()
        // An empty visible list gives null and skips fetching; with 20 items, index 19 must be
        // visible, and isReadyToFetch must also be true.
        if (last != null && last.index >= value.totalItemsCount - 1 && viewModel.isReadyToFetch) {
            viewModel.fetchHighlightCollect()
        }
    }
}
