/*
 * Holds the login endpoint's JSON reply that onAuthSuccess decodes; snake_case keys map to the
 * last two fields.
 */
package com.valrofen.reading.Manager

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WechatLoginResponse (
    val status: Int,
    val signature: String,
    @SerialName("is_new_user") val isNewUser: Boolean,
    @SerialName("is_temp_user_converted") val isTempUserConverted: Boolean,
)
