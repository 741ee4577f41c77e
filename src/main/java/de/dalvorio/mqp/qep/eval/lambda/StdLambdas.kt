/*
 * Registers let on every value: it accepts no explicit arguments and evaluates the trailing lambda
 * with the target as its single argument.
 */
package de.dalvorio.mqp.qep.eval.lambda

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.TrailingLambda
import de.dalvorio.mqp.qep.eval.function.support.requireNullOrEmpty

internal object StdLambdas {

    fun register(registry: FunctionRegistry) {
        registry.registerInstanceFunction(Any::class, "let") {
            let(target, arguments, requireTrailingLambda())
        }
    }

    private fun let(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Any? {
        // Only null or an empty argument list passes.
        arguments.requireNullOrEmpty()

        return trailingLambda.evaluateWith(target)
    }

}
