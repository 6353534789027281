/*
 * Serializable pair of review counts held as two plain integers.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.Serializable

@Serializable
data class WordToReviewStats(
    val today: Int,
    val tomorrow: Int
)
