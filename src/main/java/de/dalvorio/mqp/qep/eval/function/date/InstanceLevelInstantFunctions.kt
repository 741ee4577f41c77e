/*
 * Registers the methods that expressions can call on an Instant value. Each registered lambda
 * passes its receiver's target and arguments to a private helper. The helper checks the value
 * types with require, which throws IllegalArgumentException on a mismatch. Calendar-based
 * arithmetic and date extraction fall back to UTC when no time zone argument is given.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import kotlinx.datetime.DateTimePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration

object InstanceLevelInstantFunctions {

    fun register(functionRegistry: FunctionRegistry) {
        // Instance methods (target Instant)
        functionRegistry.registerInstanceFunction(Instant::class, "toEpochMilliseconds") { toEpochMilliseconds(target) }

        functionRegistry.registerInstanceFunction(Instant::class, "plus") { plus(target, arguments) }

        functionRegistry.registerInstanceFunction(Instant::class, "minus") { minus(target, arguments) }
        functionRegistry.registerInstanceFunction(Instant::class, "toLocalDate") { toLocalDate(target, arguments) }
        functionRegistry.registerInstanceFunction(Instant::class, "format") { format(target, arguments) }
    }

    private fun toEpochMilliseconds(target: Any?): Long {
        require(target is Instant) { "target must be an Instant" }
        return target.toEpochMilliseconds()
    }

    private fun plus(target: Any?, args: List<Any?>): Instant {
        require(target is Instant) { "target must be an Instant" }
        require(args.isNotEmpty()) { "args cannot be empty" }
        // With one argument, a Duration adds exact elapsed time. A DateTimePeriod needs a time
        // zone for calendar arithmetic, so UTC is used.
        if (args.size == 1) {
            val input = args.first()
            return when (input) {
                is Duration -> target + input
                is DateTimePeriod -> target.plus(input, TimeZone.UTC)
                else -> throw IllegalArgumentException("input must be a Duration or DateTimePeriod")
            }
        } else if (args.size == 2) {
            // With two arguments, only the form period plus zone is accepted; a Duration in the
            // first position fails the first require.
            val (dateTimePeriod, timeZone) = args
            require(dateTimePeriod is DateTimePeriod) { "dataTimePeriod must be a TimePeriod" }
            require(timeZone is TimeZone) { "timeZone must be a TimeZone" }
            return target.plus(dateTimePeriod, timeZone)
        } else {
            // Three or more arguments end up here.
            throw IllegalArgumentException("Expecting at most two arguments")
        }
    }

    /**
     * Mirrors plus in both argument forms, subtracting instead of adding.
     */
    private fun minus(target: Any?, args: List<Any?>): Instant {
        require(target is Instant) { "target must be an Instant" }
        require(args.isNotEmpty()) { "args cannot be empty" }
        if (args.size == 1) {
            val input = args.first()
            return when (input) {
                is Duration -> target - input
                is DateTimePeriod -> target.minus(input, TimeZone.UTC)
                else -> throw IllegalArgumentException("input must be a Duration or DateTimePeriod")
            }
        } else if (args.size == 2) {
            val (dateTimePeriod, timeZone) = args
            require(dateTimePeriod is DateTimePeriod) { "dataTimePeriod must be a TimePeriod" }
            require(timeZone is TimeZone) { "timeZone must be a TimeZone" }
            return target.minus(dateTimePeriod, timeZone)
        } else {
            throw IllegalArgumentException("Expecting at most two arguments")
        }
    }

    private fun toLocalDate(target: Any?, args: List<Any?>): LocalDate {
        require(target is Instant) { "target must be an Instant" }
        // Without an argument the date is taken in UTC. An instant at 23:30 UTC therefore gives
        // that UTC day, while a zone one hour ahead would give the next day.
        val timeZone = if (args.isEmpty()) {
            TimeZone.UTC
        } else {
            if (args.size == 1) {
                when (val arg = args.first()) {
                    is TimeZone -> arg
                    else -> throw IllegalArgumentException("Expecting a TimeZone, but got $arg")
                }
            } else {
                throw IllegalArgumentException("Expecting at most one argument, but got ${args.size}")
            }
        }
        // The time of day is dropped and only the calendar date is kept.
        return target.toLocalDateTime(timeZone).date
    }

    private fun format(target: Any?, args: List<Any?>): String {
        require(target is Instant) { "target must be an Instant" }
        val formatString = args.requireSingleString()
        // The pattern is parsed again on every call. Because no offset is passed to format below,
        // the fields are rendered at UTC offset zero.
        val format = DateTimeComponents.Format {
            byUnicodePattern(formatString)
        }
        return target.format(format)
    }

}
