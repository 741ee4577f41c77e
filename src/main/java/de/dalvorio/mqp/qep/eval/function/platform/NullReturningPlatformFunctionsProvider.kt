/*
 * Answers every PlatformFunctionsProvider method emptily: null for lookups, an empty list for
 * outputs, nothing done for writes. Used as is, GlobalVar.get returns null and GlobalVar.put
 * fails, since toJsonString gives null.
 */
package de.dalvorio.mqp.qep.eval.function.platform

import de.dalvorio.mqp.qep.eval.function.TrailingLambda

open class NullReturningPlatformFunctionsProvider : PlatformFunctionsProvider {

    override fun localizedText(key: String): Any? {
        return null
    }

    override fun resultOf(varName: String): Any? {
        return null
    }

    override fun taskParameter(name: String): String? {
        return null
    }

    override fun collectResultsOfDynamicChapter(name: String, trailingLambda: TrailingLambda) : Any? {
        return null
    }

    override fun outputs(): Collection<Any?> {
        return listOf()
    }

    override fun fromJsonString(value: String): Any? {
        return null
    }

    override fun toJsonString(value: Any?): String? {
        return null
    }

    override fun globalVarRead(name: String): String? {
        return null
    }

    /**
     * The value is discarded, so a later globalVarRead still returns null.
     */
    override fun globalVarWrite(name: String, value: String) {
        // nop
    }

}
