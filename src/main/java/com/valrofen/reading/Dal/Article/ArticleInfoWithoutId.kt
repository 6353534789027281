/*
 * Holds one article's summary decoded by kotlinx.serialization from snake_case JSON keys, keeping
 * the creation time as unparsed text.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unlisted JSON keys are skipped on decode rather than failing; difficulty has no SerialName, so
 * its JSON key is the property name.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class ArticleInfoWithoutId(
        @SerialName(value = "article_id") val articleID: Int,
        @SerialName(value = "title_en") val titleEn: String,
        @SerialName(value = "title_cn") val titleCn: String,
        @SerialName(value = "cover_image_url") val coverImageUrl: String,
        @SerialName(value = "tags_original") val tagsOriginal: String,
        @SerialName(value = "word_cnt") val wordCnt: Int,
        val difficulty: Int,
        @SerialName(value = "created_at") val createdAt: String
)
