/*
 * Adds round and toInt as instance functions on every Number, each checking its target before
 * converting.
 */
package de.dalvorio.mqp.qep.eval.function.num

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireNullOrEmpty
import de.dalvorio.mqp.qep.eval.function.support.requireSingleInteger
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

object NumberFunctions {

    fun register(functions: FunctionRegistry, properties: TypePropertiesRegistry) {
        functions.registerInstanceFunction(Number::class, "round") {
            round(target, arguments)
        }
        functions.registerInstanceFunction(Number::class, "toInt") {
            toInt(target, arguments)
        }
    }

    private fun round(target: Any?, arguments: List<Any?>): Number {
        require(target is Number) { "target must be a number" }

        // Only Double and Float are rounded; other numbers come back unchanged, with arguments
        // unchecked.
        if (target is Double || target is Float) {
            val decimalPlaces = arguments.requireSingleInteger()
            // Multiplies by ten once per place, so 2 gives 100.0; zero or a negative count gives
            // 1.0 and rounds to a whole number.
            val decimalsAsMultiplier = (0 until decimalPlaces).fold(1.0) { acc, _ -> acc * 10 }
            // rint rounds halves to even: 1.25 with one place gives 12.5, then 12.0, then 1.2.
            return Math.rint(target.toDouble() * decimalsAsMultiplier) / decimalsAsMultiplier
        } else {
            return target
        }
    }

    private fun toInt(target: Any?, arguments: List<Any?>): Int {
        require(target is Number) { "target must be a number" }
        arguments.requireNullOrEmpty()
        return target.toInt()
    }

}
