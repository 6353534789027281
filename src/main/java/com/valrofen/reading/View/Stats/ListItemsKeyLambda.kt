package com.valrofen.reading.View.Stats

import com.valrofen.reading.Dal.Stats.StarMapWord

class ListItemsKeyLambda(
    private val key: (StarMapWord) -> Int,
    private val items: List<StarMapWord>,
) : Function1<Int, Int> {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Int = key(items[index])
}
