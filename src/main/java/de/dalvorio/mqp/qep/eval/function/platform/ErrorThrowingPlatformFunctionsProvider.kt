/*
 * Implements every PlatformFunctionsProvider method by throwing
 * MissingFunctionImplementationException, whose message names the method and the argument values
 * it got. Because the class is open, a subclass can override just the methods its platform
 * supports and keep failing loudly for the rest.
 */
package de.dalvorio.mqp.qep.eval.function.platform

import de.dalvorio.mqp.qep.eval.function.TrailingLambda

open class ErrorThrowingPlatformFunctionsProvider : PlatformFunctionsProvider {

    override fun localizedText(key: String): Any? {
        throw MissingFunctionImplementationException("localizedText(key=$key)")
    }

    override fun resultOf(varName: String): Any? {
        throw MissingFunctionImplementationException("resultOf(varName=$varName)")
    }

    override fun taskParameter(name: String): String? {
        throw MissingFunctionImplementationException("taskParameter(name=$name)")
    }

    /**
     * The trailing lambda is never invoked; only the chapter name reaches the message.
     */
    override fun collectResultsOfDynamicChapter(name: String, trailingLambda: TrailingLambda) : Any? {
        throw MissingFunctionImplementationException("collectResultsOfDynamicChapter(name=$name) { ... }")
    }

    override fun outputs(): Collection<Any?> {
        throw MissingFunctionImplementationException("outputs()")
    }

    override fun fromJsonString(value: String): Any? {
        throw MissingFunctionImplementationException("fromJsonString(value=$value) { ... }")
    }

    override fun toJsonString(value: Any?): String? {
        throw MissingFunctionImplementationException("toJsonString(value=$value) { ... }")
    }

    override fun globalVarRead(name: String): String? {
        throw MissingFunctionImplementationException("globalVarRead(name=$name)")
    }

    /**
     * The message carries the whole serialized value, so large JSON ends up in the exception text.
     */
    override fun globalVarWrite(name: String, value: String) {
        throw MissingFunctionImplementationException("globalVarWrite(name=$name, value=$value)")
    }

}
