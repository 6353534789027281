package com.valrofen.reading.View.Stats

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.valrofen.reading.Dal.Stats.StarMapWord

class GridItemsSpanLambda(
    private val span: LazyGridItemSpanScope.(StarMapWord) -> GridItemSpan,
    private val items: List<StarMapWord>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Adapts a per-word span to the index-based form, passing the scope through as receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
