/*
 * Serializable request body sending a phone number under the JSON key "phone_number".
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginCodeRequest(@SerialName("phone_number") val phoneNumber: String)
