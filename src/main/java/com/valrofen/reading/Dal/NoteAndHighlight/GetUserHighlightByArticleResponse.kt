/*
 * JSON reply to the fetch, grouping the article's highlights by paragraph index.
 */
package com.valrofen.reading.Dal.NoteAndHighlight

import kotlinx.serialization.Serializable

@Serializable
data class GetUserHighlightByArticleResponse(
    val highlights: Map<Int, List<UserHighlight>> // key = paragraph_index
)
