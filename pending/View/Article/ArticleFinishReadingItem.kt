package com.valrofen.reading.View.Article

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * List item that shows the finish-reading button with 20dp of padding below it.
 */
class articleViewFinishReadingItemView {
    @Composable
    operator fun invoke(LazyItemScope: LazyItemScope) {
        articleViewFinishReadingButtonView(modifier = Modifier.padding(bottom = 20.dp))
    }
}
