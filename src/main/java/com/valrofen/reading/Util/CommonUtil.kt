package com.valrofen.reading.Util

import java.text.SimpleDateFormat
import kotlinx.serialization.json.Json
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun formatDate(date: Date): String {
    val dateFormat = SimpleDateFormat("EEE", Locale.US) // Use US locale to ensure English day names
    dateFormat.timeZone = TimeZone.getTimeZone("Asia/Shanghai") // Set the timezone to Asia/Shanghai
    return dateFormat.format(date).take(3) // Get the first three characters
}

fun getDaysRemaining(targetTime : String): Long {
    val now = Instant.now()
    val target = OffsetDateTime.parse(targetTime)
    val duration = Duration.between(now, target)
    val millis = duration.toMillis()

    if(millis <= 0)
        return 0

    // Any part of a day counts as a whole day, so 30 hours gives 2. A target at or before now
    // gives 0.
    return millis / (24 * 60 * 60 * 1000) + 1
}

fun formatDateByDay(date : String): String {
    try {
        // The instant is shown as a date in the Asia/Shanghai zone, so it may differ from the date
        // in the input string. Unparseable input is returned unchanged.
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("Asia/Shanghai"))
        val zonedDateTime = ZonedDateTime.parse(date)
        return zonedDateTime.format(formatter)
    }
    catch (_: Exception){
        return date
    }
}

/**
 * The one Json instance that decodes every server response.
 */
val networkJson: Json = Json
