/*
 * Wraps a serializable list of collected words, where the list itself may be null rather than
 * empty.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.Serializable

@Serializable
data class WordCollectResponse(
    val words: List<WordCollectInfo>?,
)
