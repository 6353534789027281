/*
 * Serializable response body holding only a list of words.
 */
package com.valrofen.reading.Dal.Stats

import kotlinx.serialization.Serializable

/**
 * StarMapWord must also be serializable for this serializer to compile.
 */
@Serializable
data class VocabularyStarMapWordsByLevelResponse(
    val words: List<StarMapWord>
)
