/*
 * Top-level JSON shape that holds the star map under the key vocabulary_star_map.
 */
package com.valrofen.reading.Dal.Stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VocabularyStarMapResponse(
    @SerialName("vocabulary_star_map")
    val vocabularyStarMap: VocabularyStarMap,
)
