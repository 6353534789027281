/*
 * Holds a signature-refresh reply that kotlinx.serialization decodes, mapping the snake_case JSON
 * keys onto these properties.
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshUserSignatureResponse(
    @SerialName("new_signature") val newSignature: String,
    @SerialName("is_success") val isSuccess: Boolean,
    @SerialName("is_formal_user") val isFormalUser: Boolean
)
