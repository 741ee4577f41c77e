/*
 * Registers a static Map.of function that reads its arguments as alternating keys and values and
 * builds a new map from them.
 */
package de.dalvorio.mqp.qep.eval.function.collection

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry

object TopLevelMapFunctions {

    fun register(functionRegistry: FunctionRegistry) {
        functionRegistry.registerStaticFunction("Map", "of") { createMap(arguments) }
    }

    private fun createMap(args: List<Any?>): Map<Any?, Any?> {
        require(args.size % 2 == 0) { "Expecting an even number of arguments" }

        return buildMap<Any?, Any?> {
            // Arguments (a, 1, b, 2) give {a=1, b=2}; null values are allowed, and a repeated key
            // keeps its last value.
            args.asSequence().windowed(2, 2).forEach {
                val key = it.first()
                requireNotNull(key) { "Map key can't be null" }
                val value = it.last()
                this[key] = value
            }
        }
    }
}
