/*
 * Decodes the highlight list reply; a null list leaves highlights unchanged.
 */
package com.valrofen.reading.Dal.Book

import kotlinx.serialization.Serializable

@Serializable
data class BookChapterHighlightResponse(
    public val highlighted: List<BookChapterWordHighlight>?
)
