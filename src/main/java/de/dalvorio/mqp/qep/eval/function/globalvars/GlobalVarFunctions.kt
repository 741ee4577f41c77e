/*
 * Registers the script functions GlobalVar.get and GlobalVar.put, which keep values under a string
 * name as JSON text through the platform provider of the lambda's receiver. put serializes with
 * toJsonString and passes the text to globalVarWrite. get reads it with globalVarRead and rebuilds
 * it with fromJsonString, so each access makes a JSON round trip.
 */
package de.dalvorio.mqp.qep.eval.function.globalvars

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

/**
 * Global Variable Functions
 *
 * GlobalVar.get("variable")
 * GlobalVar.put("variable", value)
 */

object GlobalVarFunctions {

    fun register(functionRegistry: FunctionRegistry, properties: TypePropertiesRegistry) {
        functionRegistry.registerStaticFunction("GlobalVar", "get") {
            val name = arguments.requireSingleString()
            val rawValue = platformFunctionsProvider.globalVarRead(name)
            // A name with no stored text yields null without calling fromJsonString.
            if (rawValue != null) {
                try {
                    platformFunctionsProvider.fromJsonString(rawValue)
                } catch (e: Exception) {
                    throw RuntimeException("Cannot deserialize global var for key=$name", e)
                }
            } else {
                null
            }
        }

        functionRegistry.registerStaticFunction("GlobalVar", "put") {
            val args = arguments
            require(args.isNotEmpty()) { "Arguments list is empty" }
            require(args.size == 2) { "Expecting exactly two arguments, but got ${args.size}" }

            // Pairs the String name with the value; a null value fails the Any check with
            // IllegalArgumentException.
            val (name, value) = args.first()!!.let{ a ->
                require(a is String) { "Expecting a ${String::class}, but got $a" }
                a
            } to args.last().let{ a ->
                require(a is Any) { "Expecting a ${Any::class}, but got $a" }
                a
            }

            val jsonValue = try {
                // A null result from the provider also fails here and surfaces as the wrapped
                // RuntimeException.
                platformFunctionsProvider.toJsonString(value)!!
            } catch (e: Exception) {
                throw RuntimeException("Cannot serialize global var for key=$name with value: $value", e)
            }

            platformFunctionsProvider.globalVarWrite(name, jsonValue)
        }
    }
}
