/*
 * Holds a signature verification reply, decoded from the keys new_signature and is_success.
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is absent.
 */
@Serializable
data class VerifyUserFormalSignatureResponse(
    @SerialName("new_signature")
    val newSignature: String,
    @SerialName("is_success")
    val isSuccess: Boolean
)
