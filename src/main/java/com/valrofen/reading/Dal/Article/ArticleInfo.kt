/*
 * Holds one article's listing metadata and a CollectViewModel, keyed by both a UUID id and a
 * separate integer articleID.
 */
package com.valrofen.reading.Dal.Article

import java.util.Date
import java.util.UUID

data class ArticleInfo(
    val id: UUID,
    val articleID: Int,
    val titleEn:String,
    val titleCn:String,
    val coverImageUrl: String,
    val tagsOriginal:String,
    val wordCnt:Int,
    val difficulty:Int,
    val createdAt:Date,
    val collectModel: CollectViewModel,
)
