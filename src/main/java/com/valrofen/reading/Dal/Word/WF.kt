/*
 * Serializable wrapper that nests one name/value string pair under the key wf.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.Serializable

@Serializable
data class WF(
    val wf: Wf
) {
    @Serializable
    data class Wf(
        val name: String,
        val value: String
    )
}
