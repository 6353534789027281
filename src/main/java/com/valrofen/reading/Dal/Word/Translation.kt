/*
 * Nested kotlinx-serializable model: a list of TR entries, each wrapping an L that holds a list of
 * strings.
 */
package com.valrofen.reading.Dal.Word

import kotlinx.serialization.Serializable

@Serializable
data class Translation(
    val tr: List<TR>,
) {
    @Serializable
    data class TR(
        val l: L,
    ) {
        @Serializable
        data class L(
            val i: List<String>,
        )
    }
}
