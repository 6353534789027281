/*
 * Holds one saved phrase with its article, paragraph index and translation; kotlinx serialization
 * maps snake_case keys such as article_id onto these properties.
 */
package com.valrofen.reading.Dal.Phrase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhraseCollectItem(
    val phrase: String,
    @SerialName("article_id")
    val articleID: Int,
    @SerialName("paragraph_index")
    val paragraphIndex: Int,
    @SerialName("translation")
    val trans: String,
    @SerialName("created_at")
    val createdAt: String
)
