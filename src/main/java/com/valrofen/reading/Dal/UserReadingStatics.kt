/*
 * Decodes a user's reading statistics from JSON, mapping snake_case keys onto two integer lists
 * and two counts.
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is absent.
 */
@Serializable
data class UserReadingStatics(

    @SerialName("reading_time_daily") val readingTimeDaily: List<Int>,
    @SerialName("read_cnt_daily") val readCntDaily: List<Int>,
    @SerialName("read_cnt") val readCnt: Int,
    @SerialName("check_in_cnt") val checkInCnt: Int,
)
