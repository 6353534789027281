/*
 * Serializable response reporting whether the request succeeded and how long until another code,
 * read from snake_case JSON keys.
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginCodeResponse(
    @SerialName("is_success") val isSuccess: Boolean,
    @SerialName("time_to_next_code") val timeToNextCode: Int
)
