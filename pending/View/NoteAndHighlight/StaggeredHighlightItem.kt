package com.valrofen.reading.View.NoteAndHighlight

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.valrofen.reading.Dal.NoteAndHighlight.UserHighlight

internal class StaggeredHighlightItem(
    private val highlight: UserHighlight,
    private val toDeleteHighlightState: MutableState<UserHighlight?>,
    private val showDeleteDialogState: MutableState<Boolean>
) {
    /**
     * Draws the highlight captured at construction; the delete target and dialog states are shared
     * by every item.
     */
    @Composable
    operator fun invoke(_scope: LazyStaggeredGridItemScope) {
        itemView(toDeleteHighlightState, showDeleteDialogState, highlight)
    }
}
