/*
 * Registers three script functions that each take one string argument and look up the task
 * parameter with that name through platformFunctionsProvider. taskParameter and Task.jsonParameter
 * parse the value with fromJsonString. Task.parameter returns the raw value.
 */
package de.dalvorio.mqp.qep.eval.function.task

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

internal object TaskFunctions {

    fun register(functions: FunctionRegistry, properties: TypePropertiesRegistry) {
        functions.registerTopLevelFunction("taskParameter") {
            // A missing parameter yields null, because the safe call then skips fromJsonString.
            arguments.requireSingleString().let { parameterName ->
                platformFunctionsProvider.taskParameter(parameterName)
                    ?.let(platformFunctionsProvider::fromJsonString)
            }
        }
        // The value is not parsed, unlike taskParameter and jsonParameter.
        functions.registerStaticFunction("Task", "parameter") {
            arguments.requireSingleString().let { parameterName ->
                platformFunctionsProvider.taskParameter(parameterName)
            }
        }
        functions.registerStaticFunction("Task", "jsonParameter") {
            arguments.requireSingleString().let { parameterName ->
                platformFunctionsProvider.taskParameter(parameterName)
                    ?.let(platformFunctionsProvider::fromJsonString)
                }
        }
    }
}
