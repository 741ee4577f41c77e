/*
 * Registers static now and parse functions under the name LocalDate, both producing a kotlinx
 * LocalDate.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Suppress("unused")
internal object TopLevelLocalDateFunctions {
    fun register(functionRegistry: FunctionRegistry) {
        /*
local-date.Companion.parse("string")
Converts a human-readable string representation to the local-date.
local-date.Companion.now()
Returns the current local-date of DateTimeFunctions.clock in the system default time zone.
*/
        functionRegistry.registerStaticFunction("LocalDate", "now") { now() }
        functionRegistry.registerStaticFunction("LocalDate", "parse") { parse(arguments) }
    }

    /**
     * The clock's instant is turned into a date through the host's default time zone. Near
     * midnight, hosts in different zones can therefore return different dates for the same
     * instant.
     */
    private fun now(): LocalDate {
        return DateTimeFunctions.clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    }

    /**
     * LocalDate.parse expects the ISO year-month-day form with two-digit month and day. Other
     * layouts, such as the dd.MM.yyyy used by format, fail to parse.
     */
    private fun parse(args: List<Any>): LocalDate {
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val arg = args.first()
        if (arg !is String) throw IllegalArgumentException("input must be a string")
        return LocalDate.parse(arg)
    }
}
