/*
 * Serializable response carrying an integer status, a message and a signature string.
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.Serializable

@Serializable
data class VerifyLoginResponse(
    val status: Int,

    val message: String,

    val signature: String
)
