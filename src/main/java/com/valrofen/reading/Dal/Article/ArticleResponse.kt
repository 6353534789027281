/*
 * Wraps the article body found under the JSON key article_content for decoding.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class ArticleResponse(@SerialName(value = "article_content") val articleContent: ArticleContent)
