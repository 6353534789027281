@file:JvmName("UserInfoModelKt")

package com.valrofen.reading.Dal

import java.util.Date

/**
 * Long math avoids Int overflow; -6 days subtracts 518,400,000 ms.
 */
fun Date.addDays(days: Int): Date {
    return Date(this.time + days * 24L * 60 * 60 * 1000)
}
