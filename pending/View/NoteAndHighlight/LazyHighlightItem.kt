package com.valrofen.reading.View.NoteAndHighlight

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.valrofen.reading.Dal.NoteAndHighlight.UserHighlight

internal class LazyHighlightItem(
    private val items: List<UserHighlight>,
    private val toDeleteHighlightState: MutableState<UserHighlight?>,
    private val showDeleteDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(_scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so the item count given there must not exceed
        // items.size.
        val item = items[index]
        itemView(toDeleteHighlightState, showDeleteDialogState, item)
    }
}
