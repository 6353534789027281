package com.valrofen.reading.View.Article

import com.valrofen.reading.Dal.Article.Paragraph

class articleViewContentItemKeyView(
    private val key: (index: Int, item: Paragraph) -> Any,
    private val items: List<Paragraph>
): (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside items.
     */
    override operator fun invoke(index: Int): Any = key(
        index,
        items[index]
    )
}
