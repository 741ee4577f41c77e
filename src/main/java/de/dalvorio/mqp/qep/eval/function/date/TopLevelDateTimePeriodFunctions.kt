/*
 * Registers a static parse function under the name DateTimePeriod that turns one ISO-8601 period
 * string into a kotlinx DateTimePeriod.
 */
package de.dalvorio.mqp.qep.eval.function.date

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import kotlinx.datetime.DateTimePeriod

@Suppress("unused")
internal object TopLevelDateTimePeriodFunctions {
    fun register(functionRegistry: FunctionRegistry) {
        /*
DateTimePeriod.Companion.parse("string")
Creates DateTimePeriod from ISO-8601-based representation.
*/
        functionRegistry.registerStaticFunction("DateTimePeriod", "parse") { parse(arguments) }
    }

    /**
     * Unlike DatePeriod, this keeps time parts, so "P1DT2H" gives one day and two hours. A
     * malformed string makes DateTimePeriod.parse throw after the argument checks pass.
     */
    private fun parse(args: List<Any>): DateTimePeriod {
        if (args.isEmpty()) throw IllegalArgumentException("args cannot be empty")
        if (args.size != 1) throw IllegalArgumentException("Expecting exactly one argument")
        val arg = args.first()
        if (arg !is String) throw IllegalArgumentException("input must be a string")
        return DateTimePeriod.parse(arg)
    }
}
