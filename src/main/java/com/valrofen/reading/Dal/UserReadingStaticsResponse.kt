/*
 * Decodes a JSON envelope whose user_reading_statics key holds the statistics object.
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserReadingStaticsResponse(
    @SerialName("user_reading_statics") val userReadingStatics: UserReadingStatics
)
