/*
 * Decoded response: a list of string-to-string maps under "tags".
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.Serializable

@Serializable
data class TagsToDisplayResponse (
    val tags: List<Map<String, String>>
)
