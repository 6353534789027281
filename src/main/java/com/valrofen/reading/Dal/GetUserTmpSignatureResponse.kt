/*
 * Serializable response model holding one signature string, read from the JSON key "signature".
 */
package com.valrofen.reading.Dal

import kotlinx.serialization.Serializable

@Serializable
data class GetUserTmpSignatureResponse(
    val signature: String
)
