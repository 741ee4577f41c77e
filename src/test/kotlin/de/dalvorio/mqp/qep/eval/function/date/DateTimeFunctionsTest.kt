/*
 * Checks the kotlinx-datetime functions exposed to scripts: instants, local dates, periods and
 * durations, with their arithmetic, parsing, formatting and properties. now() reads
 * DateTimeFunctions.clock, a shared mutable field. One test therefore swaps in a fixed clock, and
 * it must restore Clock.System in finally so that other tests never see the fixed time.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.qep
import kotlinx.datetime.Clock
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DateTimeFunctionsTest {

    @Test
    fun `now reads the clock`() {
        val instant = Instant.parse("2024-06-15T12:00:00Z")
        DateTimeFunctions.clock = object : Clock {
            override fun now() = instant
        }
        try {
            // LocalDate.now() is compared with the instant's date in the system default time zone.
            assertEquals(
                listOf(instant, instant.toLocalDateTime(TimeZone.currentSystemDefault()).date),
                qep("listOf(Instant.now(), LocalDate.now())")
            )
        } finally {
            DateTimeFunctions.clock = Clock.System
        }
    }

    @Test
    fun `instants`() {
        // Berlin switches to summer time on 2024-03-31, so plus(P1D) in that zone moves 01:00 CET
        // to 01:00 CEST, which is 23:00Z; minus without a zone gives 2024-03-30T00:00Z; at +02:00,
        // 23:30Z falls on 31 March.
        assertEquals(
            listOf(
                Instant.parse("1970-01-01T01:00:01.500Z"), Instant.parse("2024-03-30T00:00:00Z"),
                Instant.parse("2024-03-31T23:00:00Z"), 1500L, LocalDate(2024, 3, 31), "31.03.2024 23:30"
            ),
            qep(
                """
                listOf(
                    Instant.fromEpochMilliseconds(1500).plus(Duration.parse("1h")),
                    i.minus(DateTimePeriod.parse("P1D")),
                    i.plus(DateTimePeriod.parse("P1D"), TimeZone.of("Europe/Berlin")),
                    Instant.fromEpochMilliseconds(1500L).toEpochMilliseconds(),
                    Instant.parse("2024-03-30T23:30:00Z").toLocalDate(TimeZone.of("+02:00")),
                    Instant.parse("2024-03-31T23:30:00Z").format("dd.MM.yyyy HH:mm")
                )
                """.trimIndent(), "i" to Instant.parse("2024-03-31T00:00:00Z")
            )
        )
        // Wrong argument types are rejected, including a bare number passed as an amount.
        assertThrows<IllegalArgumentException> { qep("Instant.parse(1)") }
        assertThrows<IllegalArgumentException> { qep("Instant.fromEpochMilliseconds(1.5)") }
        assertThrows<IllegalArgumentException> { qep("Instant.now().plus(1)") }
    }

    @Test
    fun `dates, periods and durations`() {
        assertEquals(
            listOf(LocalDate(2024, 2, 29), LocalDate(2023, 12, 31), "31.01.2024", 2024, 31, DayOfWeek.WEDNESDAY, 1L, 90L, 2, 3),
            qep(
                """
                listOf(
                    d.plus(DatePeriod.parse("P1M")), d.minus(DatePeriod.parse("P1M")), d.format("dd.MM.yyyy"),
                    d.year, d.dayOfMonth, d.dayOfWeek, Duration.parse("PT90M").inWholeHours,
                    Duration.parse("1h 30m").inWholeMinutes, DateTimePeriod.parse("P1DT2H").hours,
                    DatePeriod.parse("P1Y3D").days
                )
                """.trimIndent(), "d" to LocalDate.parse("2024-01-31")
            )
        )
        // A LocalDate cannot add a Duration, and a DatePeriod may not contain a time part.
        assertThrows<IllegalArgumentException> { qep("LocalDate.parse(\"2024-01-31\").plus(Duration.parse(\"1h\"))") }
        assertThrows<IllegalArgumentException> { qep("DatePeriod.parse(\"PT1H\")") }
    }
}
