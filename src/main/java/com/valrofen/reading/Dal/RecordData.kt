/*
 * Dated integer value with a random UUID id unless one is given.
 */
package com.valrofen.reading.Dal

import java.util.Date
import java.util.UUID

data class RecordData(
        val id: UUID = UUID.randomUUID(),
        val date: Date,
        val value: Int
)
