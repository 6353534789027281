/*
 * Holds a decoded highlight reply; the word list can be null, so callers must handle that case.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.Serializable

@Serializable
data class HighlightResponse(
    val highlighted: List<WordHighlight>?
)
