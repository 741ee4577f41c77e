package de.dalvorio.mqp.qep.eval.lambda

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.TrailingLambda

internal object MapLambdas {

    fun register(registry: FunctionRegistry) {
        registry.registerInstanceFunction(Map::class, "mapValues") {
            mapValues(target, requireTrailingLambda())
        }
    }

    // With one lambda variable each entry is passed as a map of "key" and "value";
    // with two lambda variables key and value are passed as separate arguments.
    private fun mapValues(target: Any?, trailingLambda: TrailingLambda): Any? {
        // The target arrives as Any?, so a null or non-Map target fails here with
        // IllegalArgumentException.
        require(target is Map<*, *>) { "target must be a Map" }

        // Either way the result keeps the original keys; only the values are replaced by the
        // lambda results.
        return if (trailingLambda.block.variables.size == 1) {

            target.mapValues { (key, value) ->

                trailingLambda.evaluateWith(
                    mapOf(
                        "key" to key,
                        "value" to value,
                    )
                )
            }

        } else {
            // Zero or three or more variables are rejected, but only after the one-variable case
            // has been ruled out.
            require(trailingLambda.block.variables.size == 2) { "Expecting either 1 or 2 lambda variables" }

            target.mapValues { (key, value) ->

                trailingLambda.evaluateWith(key, value)
            }

        }

    }

}
