/*
 * Serializable request body pairing a phone number, written under the JSON key phone_number, with
 * a code.
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyLoginRequest(
    @SerialName("phone_number") val phoneNumber: String,
    val code: String
)
