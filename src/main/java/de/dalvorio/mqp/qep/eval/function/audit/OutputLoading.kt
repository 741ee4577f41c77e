package de.dalvorio.mqp.qep.eval.function.audit

import de.dalvorio.mqp.qep.eval.function.InvocationContext

/** The result of [varName]; a String result is JSON and is decoded. */
internal fun InvocationContext.loadJsonOutput(varName: String): Any? =
    when (val result = platformFunctionsProvider.resultOf(varName)) {
        is String -> platformFunctionsProvider.fromJsonString(result)
        else -> result
    }

/** The result of [varName] as a Boolean, from a Boolean or the text "true" or "false"; null stays null. */
internal fun InvocationContext.loadBooleanOutput(varName: String): Boolean? =
    when (val result = platformFunctionsProvider.resultOf(varName)) {
        null, is Boolean -> result as Boolean?
        is String -> result.toBooleanStrict()
        else -> throw IllegalArgumentException("Expecting a Boolean for $varName, but got $result")
    }
