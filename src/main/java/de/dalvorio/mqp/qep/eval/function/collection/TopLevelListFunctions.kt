/*
 * Registers a static List.of function that copies its arguments, in order, into a new read-only
 * list, keeping nulls and duplicates.
 */
package de.dalvorio.mqp.qep.eval.function.collection

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry

object TopLevelListFunctions {

    fun register(functionRegistry: FunctionRegistry) {
        functionRegistry.registerStaticFunction("List", "of") { createList(arguments) }
    }

    private fun createList(args: List<Any?>): List<Any?> {
        return buildList {
            args.asSequence().forEach {
                add(it)
            }
        }
    }
}
