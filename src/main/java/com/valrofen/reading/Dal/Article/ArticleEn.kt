/*
 * Decodes an article's title, cover, paragraphs and tags from JSON, reading the cover from the key
 * cover_pic.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleEn(
    val title:String,
    @SerialName("cover_pic")
    val coverPic: String,
    val content:List<Paragraph>,
    val tags: List<String>
)
