/*
 * Holds a decoded editor's-choice reply: the JSON fields "Sections" and "ArticleInfos" map to a
 * list of string maps and to string-keyed article lists.
 */
package com.valrofen.reading.Dal.Article

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so both keys must be present to decode.
 */
@Serializable
data class GetEditorChoiceResponse(
    @SerialName("Sections")
    val sections:List<Map<String, String>>,
    @SerialName("ArticleInfos")
    val articleInfos:Map<String, List<ArticleInfoWithoutId>>
)
