/*
 * Serializable wrapper holding a page's list of UserHighlight records.
 */
package com.valrofen.reading.Dal.NoteAndHighlight

import kotlinx.serialization.Serializable

@Serializable
data class GetUserHighlightPageResponse(
    val highlights: List<UserHighlight>
)
