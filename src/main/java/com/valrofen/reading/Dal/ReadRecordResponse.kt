/*
 * Describes the JSON body of one read-record page, whose "article_infos" array decodes into
 * ArticleInfoWithoutId items.
 */
package com.valrofen.reading.Dal

import com.valrofen.reading.Dal.Article.ArticleInfoWithoutId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReadRecordResponse(
    @SerialName("article_infos")
    val articleInfos: List<ArticleInfoWithoutId>,
)
