/*
 * Holds vocabulary statistics as integer lists, mapped by kotlinx.serialization from the
 * snake_case JSON keys named in each SerialName.
 */
package com.valrofen.reading.Dal.Stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only levelRiseRequireDays is non-nullable, so a JSON null there fails decoding, while the other
 * three lists accept null.
 */
@Serializable
data class VocabularyStarMap(
    @SerialName("week_daily_grasp_cnt") val weekDailyGraspCnt: List<Int>?,
    @SerialName("level_stats") val levelStats: List<Int>?,
    @SerialName("weekly_level_rise_stats") val weeklyLevelRiseStats: List<Int>?,
    @SerialName("level_rise_require_days") val levelRiseRequireDays: List<Int>
)
