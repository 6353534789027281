/*
 * Serializable article record holding a title, an image string and ordered content paragraphs.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.Serializable

@Serializable
data class Article(val title: String,
                   val image: String,
                   val content: List<Paragraph>)
