/*
 * Registers two top-level script functions, resultOf and collectResultsOfDynamicChapter. Each
 * reads a single string argument, an id, and hands it to the platform functions provider; the
 * second also forwards the call's trailing lambda along with the chapter id.
 */
package de.dalvorio.mqp.qep.eval.function.results

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

object ResultsFunctions {
    fun register(functions: FunctionRegistry, properties: TypePropertiesRegistry) {

        functions.registerTopLevelFunction("resultOf") {
            val criterionId = requireSingleString(arguments)
            platformFunctionsProvider.resultOf(criterionId)
        }

        functions.registerTopLevelFunction("collectResultsOfDynamicChapter") {
            val chapterId = requireSingleString(arguments)
            platformFunctionsProvider.collectResultsOfDynamicChapter(chapterId, requireTrailingLambda())
        }
    }
}
