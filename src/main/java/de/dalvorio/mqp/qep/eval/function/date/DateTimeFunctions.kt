/*
 * Wires date and time support into the expression evaluator. It first hands the function registry
 * to each top-level and instance-level registration object. It then maps property names to getters
 * so that expressions can read fields of LocalDate, Duration and DateTimePeriod values by name.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimePeriod
import kotlinx.datetime.LocalDate
import kotlin.time.Duration

object DateTimeFunctions {

    /**
     * Defaults to the system clock. Because this is a var on a shared object, replacing it affects
     * every reader of this field.
     */
    var clock: Clock = Clock.System

    fun register(functionRegistry: FunctionRegistry, properties: TypePropertiesRegistry) {
        TopLevelInstantFunctions.register(functionRegistry)
        TopLevelLocalDateFunctions.register(functionRegistry)
        TopLevelDurationFunctions.register(functionRegistry)
        TopLevelDateTimePeriodFunctions.register(functionRegistry)
        TopLevelDatePeriodFunctions.register(functionRegistry)
        TopLevelTimeZoneFunctions.register(functionRegistry)

        InstanceLevelInstantFunctions.register(functionRegistry)
        InstanceLevelLocalDateFunctions.register(functionRegistry)

        // "month" yields the Month enum and "monthNumber" its integer, so March gives MARCH and 3;
        // "dayOfWeek" likewise yields an enum.
        properties.register(
            LocalDate::class, mapOf(
                "year" to LocalDate::year,
                "month" to LocalDate::month,
                "monthNumber" to LocalDate::monthNumber,
                "dayOfYear" to LocalDate::dayOfYear,
                "dayOfMonth" to LocalDate::dayOfMonth,
                "dayOfWeek" to LocalDate::dayOfWeek,
            )
        )

        // Each getter truncates toward zero: a 90-minute duration reads as 1 for inWholeHours and
        // 5400 for inWholeSeconds.
        properties.register(
            Duration::class, mapOf(
                "inWholeDays" to Duration::inWholeDays,
                "inWholeHours" to Duration::inWholeHours,
                "inWholeMinutes" to Duration::inWholeMinutes,
                "inWholeSeconds" to Duration::inWholeSeconds,
                "inWholeMilliseconds" to Duration::inWholeMilliseconds,
            )
        )

        // These read the period's stored components separately, so a period of one year and two
        // months reports years 1 and months 2, not a month total.
        properties.register(
            DateTimePeriod::class, mapOf(
                "years" to DateTimePeriod::years,
                "months" to DateTimePeriod::months,
                "days" to DateTimePeriod::days,
                "hours" to DateTimePeriod::hours,
                "minutes" to DateTimePeriod::minutes,
                "seconds" to DateTimePeriod::seconds,
            )
        )
    }

}
