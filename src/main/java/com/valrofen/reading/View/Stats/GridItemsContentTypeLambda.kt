package com.valrofen.reading.View.Stats

import com.valrofen.reading.Dal.Stats.StarMapWord

class GridItemsContentTypeLambda(
    private val contentType: (StarMapWord) -> Any?,
    private val items: List<StarMapWord>,
) : Function1<Int, Any?> {
    /**
     * Looks up the word at index and returns its content type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
