/*
 * Registers a static of function under the name TimeZone that resolves one zone name into a
 * kotlinx TimeZone.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import kotlinx.datetime.TimeZone

@Suppress("unused")
internal object TopLevelTimeZoneFunctions {
    fun register(functionRegistry: FunctionRegistry) {
        /*
TimeZone.of("Europe/Berlin")
Gets the implementation specific TimeZone instance by its name.
*/
        functionRegistry.registerStaticFunction("TimeZone", "of") { getTimeZone(arguments) }
    }

    /**
     * TimeZone.of accepts region IDs as well as fixed offsets such as "UTC" or "+02:00". An
     * unknown ID makes it throw after the argument checks pass.
     */
    private fun getTimeZone(args: List<Any>): TimeZone {
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val arg = args.first()
        if (arg !is String) throw IllegalArgumentException("input must be a string")
        return TimeZone.of(arg)
    }
}
