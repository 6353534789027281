/*
 * Decoded article content with a string translation map and a summary.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.Serializable

@Serializable
data class ArticleContent(
    val article: ArticleEn,
    val translate: Map<String, String>,
    val summary: String
)
