/*
 * Registers a static parse function under the name Duration that turns one string into a
 * kotlin.time Duration.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import kotlin.time.Duration

@Suppress("unused")
internal object TopLevelDurationFunctions {
    fun register(functionRegistry: FunctionRegistry) {
        /*
Duration.parse("string")
Converts the given string to a Duration.
*/
        functionRegistry.registerStaticFunction("Duration", "parse") { parse(arguments) }
    }

    /**
     * Duration.parse accepts ISO-8601 such as "PT1H30M" and Kotlin's own form such as "1h 30m",
     * and both give 90 minutes. Other text throws IllegalArgumentException.
     */
    private fun parse(args: List<Any>): Duration {
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val arg = args.first()
        if (arg !is String) throw IllegalArgumentException("input must be a string")
        return Duration.parse(arg)
    }
}
