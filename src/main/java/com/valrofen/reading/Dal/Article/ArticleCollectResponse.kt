/*
 * Serializable wrapper whose articleInfos list is stored under the serialized name article_infos.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleCollectResponse(
    @SerialName("article_infos") val articleInfos: List<ArticleInfoWithoutId>
)
