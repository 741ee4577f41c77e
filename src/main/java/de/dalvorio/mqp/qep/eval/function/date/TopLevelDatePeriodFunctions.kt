/*
 * Registers a static parse function under the name DatePeriod that turns one ISO-8601 period
 * string into a kotlinx DatePeriod.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import kotlinx.datetime.DatePeriod

@Suppress("unused")
internal object TopLevelDatePeriodFunctions {
    fun register(functionRegistry: FunctionRegistry) {
        /*
DatePeriod.Companion.parse("string")
Creates DatePeriod from an ISO-8601-based representation given by a String.
*/
        functionRegistry.registerStaticFunction("DatePeriod", "parse") { parse(arguments) }
    }

    /**
     * Requires exactly one String argument. For example, "P1Y2M3D" yields one year, two months and
     * three days, while DatePeriod.parse rejects a string with a non-zero time part such as
     * "PT1H".
     */
    private fun parse(args: List<Any>): DatePeriod {
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val arg = args.first()
        if (arg !is String) throw IllegalArgumentException("input must be a string")
        return DatePeriod.parse(arg)
    }
}
