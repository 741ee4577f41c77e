/*
 * Registers localizedText, which resolves a key through the platform provider, optionally prefixed
 * from the context.
 */
package de.dalvorio.mqp.qep.eval.function.localization

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

object LocalizationFunctions {

    fun register(functionRegistry: FunctionRegistry, properties: TypePropertiesRegistry) {
        functionRegistry.registerTopLevelFunction("localizedText") {
            var key = arguments.requireSingleString()
            val prefix: String? = ctx["qep::localizedText::prefix"] as? String
            // A String prefix is joined with an underscore, so prefix intro and key title give
            // intro_title; a non-String entry is ignored.
            if (prefix != null) {
                key = "${prefix}_${key}"
            }
            platformFunctionsProvider.localizedText(key)
        }
    }

}
