/*
 * Turns instants, durations, distances, speeds and elevations into short German display strings.
 * The formatters are built once at top level and shared by the date functions. The zone defaults
 * to the system zone and now defaults to the current instant, so callers can pass fixed values for
 * repeatable output.
 */
package it.veltera.camper.ui.overview

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Hilfsfunktionen für die Zeit-/Zahlen-Darstellung der Übersicht.
 *
 * Datum und Zeit werden immer mit deutscher Lokale formatiert.
 */
private val time = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)
/**
 * formatDay picks this pattern when the year matches the current year and the next one otherwise,
 * e.g. Mittwoch, 28. Mai versus Mittwoch, 28. Mai 2025.
 */
private val dayThisYear = DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMANY)
private val dayOtherYear = DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMANY)
/**
 * EE yields the abbreviated weekday, e.g. So., 12.01.; formatRelative uses it for same-year days
 * other than today and yesterday.
 */
private val shortDay = DateTimeFormatter.ofPattern("EE, dd.MM.", Locale.GERMANY)
private val date = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY)
private val dateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.GERMANY)

/** "09:11" */
fun formatTime(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    time.format(instant.atZone(zone))

/** "29.05.2026 14:30" */
fun formatDateTime(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    dateTime.format(instant.atZone(zone))

/** "15.01.2026" */
fun formatDate(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    date.format(instant.atZone(zone))

/** "Mittwoch, 28. Mai" oder mit Jahr bei abweichendem Jahr. */
fun formatDay(instant: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
    val d = instant.atZone(zone)
    // Both years are read in the same zone, so near New Year the result can change with the zone.
    val sameYear = d.year == now.atZone(zone).year
    return (if (sameYear) dayThisYear else dayOtherYear).format(d)
}

/** "heute 09:11" / "gestern 16:30" / "So., 12.01. 14:05" */
fun formatRelative(instant: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
    // Comparing calendar dates rather than elapsed hours means 23:59 yesterday and 00:01 today
    // count as different days.
    val day = instant.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    val t = formatTime(instant, zone)
    return when {
        day == today -> "heute $t"
        day == today.minusDays(1) -> "gestern $t"
        // Any other day of the current year, past or future, gets the short form; any other year
        // falls through to full date and time.
        day.year == today.year -> "${shortDay.format(instant.atZone(zone))} $t"
        else -> formatDateTime(instant, zone)
    }
}

/** "2:15 h" / "45 min" */
fun formatDuration(duration: Duration): String {
    // toMinutes truncates, and negative durations become 0; e.g. 135 minutes gives 2:15 h, 59
    // gives 59 min.
    val minutes = duration.toMinutes().coerceAtLeast(0)
    return if (minutes < 60) "$minutes min" else String.format("%d:%02d h", minutes / 60, minutes % 60)
}

/** Pausendauer aus Sekunden: "45 min" / "2 h 15 min" */
fun formatPause(seconds: Long): String {
    // Integer division drops leftover seconds; here hours start at 120 minutes, so 90 minutes
    // stays 90 min and 135 gives 2 h 15 min.
    val minutes = seconds / 60
    return when {
        minutes < 120 -> "$minutes min"
        else -> "${minutes / 60} h ${minutes % 60} min"
    }
}

/** "18,5 km" */
fun formatDistance(meters: Double): String =
    String.format(Locale.GERMANY, "%.1f km", meters / 1000.0)

/** "45 km/h" */
fun formatSpeed(kmh: Double): String = "${kmh.roundToLong()} km/h"

/** "812 m" */
fun formatElevation(meters: Double): String = "${meters.roundToLong()} m"
