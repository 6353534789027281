package com.valrofen.reading.View.Article

import com.valrofen.reading.Dal.Article.Paragraph

class articleViewContentItemTypeView(private val items: List<Paragraph>): (Int) -> Any? {
    // All paragraphs share the same (null) content type
    override operator fun invoke(index: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        items[index]
        return null
    }
}
