package com.renmefen.mobile.data

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Renders dates and wall-clock times for the api as RFC3339 with an explicit
 * offset (`...T14:30:00+02:00`). A null zone falls back to the device zone.
 */
object WireDates {

    /**
     * "xxx" always prints "+hh:mm", so UTC comes out as "+00:00", never "Z". Locale.ROOT keeps the
     * digits ASCII whatever the device locale.
     */
    private val OFFSET_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.ROOT)

    /**
     * `date` is ISO `yyyy-MM-dd`, `hm` is `HH:mm`; the result carries the offset
     * of [zone] (or the device zone) at that instant.
     */
    fun zoned(date: String, hm: String, zone: ZoneId?): String =
        ZonedDateTime.of(LocalDate.parse(date), LocalTime.parse(hm), zone ?: ZoneId.systemDefault())
            .format(OFFSET_FMT)

    /**
     * The stamp of an event: the bare date when all-day, the offset-carrying
     * [zoned] form when [withOffset], else the naive `yyyy-MM-dd HH:mm:00` form.
     */
    fun eventStamp(date: String, hm: String, zone: ZoneId?, allDay: Boolean, withOffset: Boolean = true): String =
        if (allDay) date else if (withOffset) zoned(date, hm, zone) else "${date} $hm:00"

    /**
     * End of [day] (23:59:59) carrying the zone offset.
     */
    fun endOfDayIso(day: LocalDate, zone: ZoneId? = null): String =
        day.atTime(23, 59, 59)
            .atZone(zone ?: ZoneId.systemDefault())
            .format(OFFSET_FMT)
}
