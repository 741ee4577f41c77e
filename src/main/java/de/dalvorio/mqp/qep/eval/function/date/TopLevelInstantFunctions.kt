/*
 * Registers three static functions under the name Instant: now, parse and fromEpochMilliseconds.
 * now reads DateTimeFunctions.clock rather than asking the system directly, so whatever clock that
 * property holds decides the result. The other two check for a single argument before calling the
 * kotlinx Instant factory.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import kotlinx.datetime.Instant

@Suppress("unused")
internal object TopLevelInstantFunctions {
    fun register(functionRegistry: FunctionRegistry) {
        /*
Instant.Companion.now()
Returns the current instant of DateTimeFunctions.clock.
Instant.Companion.parse("string")
Converts a human-readable string representation to the Instant.
Instant.Companion.fromEpochMilliseconds(Long)
Returns an Instant that represents the given number of milliseconds since the epoch instant 1970-01-01T00:00:00Z.
*/
        functionRegistry.registerStaticFunction("Instant", "now") { now() }
        functionRegistry.registerStaticFunction("Instant", "parse") { parse(arguments) }
        functionRegistry.registerStaticFunction("Instant", "fromEpochMilliseconds") { fromEpochMilliseconds(arguments) }
    }

    /**
     * The clock is asked on each invocation, so two calls within one evaluation can return
     * different instants.
     */
    private fun now(): Instant {
        return DateTimeFunctions.clock.now()
    }

    /**
     * Instant.parse expects ISO-8601 text that carries a UTC offset, such as one ending in Z. Text
     * without an offset throws.
     */
    private fun parse(args: List<Any>): Instant {
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val arg = args.first()
        if (arg !is String) throw IllegalArgumentException("input must be a string")
        return Instant.parse(arg)
    }

    /**
     * Int is widened to Long so small literals are accepted, and 1500 becomes the instant 1.5
     * seconds after the epoch. Other number types, such as Double, are rejected.
     */
    private fun fromEpochMilliseconds(args: List<Any>): Instant {
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val arg = args.first()
        val value = when (arg) {
            is Long -> arg
            is Int -> arg.toLong()
            else -> throw IllegalArgumentException("Arg must be long or int")
        }
        return Instant.fromEpochMilliseconds(value)
    }
}
