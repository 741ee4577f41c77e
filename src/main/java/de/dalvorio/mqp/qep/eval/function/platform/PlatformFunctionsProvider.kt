package de.dalvorio.mqp.qep.eval.function.platform

import de.dalvorio.mqp.qep.eval.function.TrailingLambda

/**
 * Provider for context sensitive functions
 */
interface PlatformFunctionsProvider {
    /**
     * This receives the key after any context prefix is added. Global variables pass through
     * globalVarRead and globalVarWrite as JSON strings.
     */
    fun localizedText(key: String): Any?

    fun resultOf(varName: String): Any?

    fun collectResultsOfDynamicChapter(name: String, trailingLambda: TrailingLambda) : Any?

    fun taskParameter(name: String): String?

    fun outputs(): Collection<Any?>

    /**
     * Deserialize a string that contains json and translates it to a value suitable for the qep engine
     */
    fun fromJsonString(value: String): Any?

    /**
     * Serialize a value into a json string
     */
    fun toJsonString(value: Any?): String?

    fun globalVarRead(name: String): String?

    fun globalVarWrite(name: String, value: String)
}
