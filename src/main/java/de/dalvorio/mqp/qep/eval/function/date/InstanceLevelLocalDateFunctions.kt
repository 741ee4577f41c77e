/*
 * Exposes plus, minus and format as instance functions on LocalDate values by registering one
 * lambda per name for the LocalDate class in the given FunctionRegistry. Each lambda passes target
 * and arguments from its receiver to a private helper. The helper checks the target type and the
 * arguments, throwing IllegalArgumentException on a mismatch, and then delegates to
 * kotlinx-datetime. register must run on a registry before these names resolve for LocalDate
 * values.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.minus
import kotlinx.datetime.plus

@Suppress("unused")
internal object InstanceLevelLocalDateFunctions {
    fun register(functionRegistry: FunctionRegistry) {
        /*
local-date.plus(date-period)
Adds the specified date-period to this date and returns the resulting date.
local-date.minus(date-period)
Subtracts the specified date-period from this date and returns the resulting date.
local-date.format("dd.MM.yyyy")
Formats this local-date using the input format-string "dd.MM.yyyy".
         */
        functionRegistry.registerInstanceFunction(LocalDate::class, "plus") { plus(target, arguments) }
        functionRegistry.registerInstanceFunction(LocalDate::class, "minus") { minus(target, arguments) }
        functionRegistry.registerInstanceFunction(LocalDate::class, "format") { format(target, arguments) }
    }

    /**
     * The checks run in a fixed order, so an empty list reports "args cannot be empty" and two
     * periods report the exactly-one message. With DatePeriod.parse("P10D") as the argument, the
     * result is the date ten days later.
     */
    private fun plus(target: Any, args: List<Any>): LocalDate {
        if (target !is LocalDate) throw IllegalArgumentException("target must be an LocalDate")
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val period = args.first()
        if (period !is DatePeriod) throw IllegalArgumentException("input must be a DatePeriod")
        return target.plus(period)
    }

    private fun minus(target: Any, args: List<Any>): LocalDate {
        if (target !is LocalDate) throw IllegalArgumentException("target must be an LocalDate")
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val period = args.first()
        if (period !is DatePeriod) throw IllegalArgumentException("input must be a DatePeriod")
        return target.minus(period)
    }

    /**
     * A new format is built from the pattern on every call. With "dd.MM.yyyy", day 5 of month 3
     * renders as 05.03 followed by the year. A pattern that byUnicodePattern cannot handle fails
     * here, at call time.
     */
    private fun format(target: Any, args: List<Any>): String {
        if (target !is LocalDate) throw IllegalArgumentException("target must be an LocalDate")
        val pattern = args.requireSingleString()
        val format = LocalDate.Format { byUnicodePattern(pattern) }
        return target.format(format)
    }
}
