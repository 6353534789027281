/*
 * Serializable wrapper that reads a recommendation payload whose article list sits under the
 * "ArticleInfos" key.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecommendResponse(
    @SerialName("ArticleInfos")
    val articleInfos:List<ArticleInfoWithoutId>,
)
