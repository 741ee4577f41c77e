package de.dalvorio.mqp.qep

import de.dalvorio.mqp.qep.eval.QepEvaluator
import de.dalvorio.mqp.qep.eval.function.TrailingLambda
import de.dalvorio.mqp.qep.eval.function.platform.ErrorThrowingPlatformFunctionsProvider

/**
 * A platform for the tests: results, task parameters and global variables in maps, texts made
 * from their key, and JSON for whole numbers and quoted strings.
 */
class TestProvider : ErrorThrowingPlatformFunctionsProvider() {
    val results = mutableMapOf<String, Any?>()
    val taskParameters = mutableMapOf<String, String>()
    val globalVars = mutableMapOf<String, String>()

    override fun resultOf(varName: String): Any? = results[varName]
    override fun localizedText(key: String): Any? = mapOf("de" to "de:$key", "en" to "en:$key")
    override fun taskParameter(name: String): String? = taskParameters[name]
    override fun outputs(): Collection<Any?> = results.keys
    override fun fromJsonString(value: String): Any? = value.toIntOrNull() ?: value.removeSurrounding("\"")
    override fun toJsonString(value: Any?): String? = if (value is String) "\"$value\"" else value?.toString()
    override fun globalVarRead(name: String): String? = globalVars[name]
    override fun globalVarWrite(name: String, value: String) {
        globalVars[name] = value
    }

    override fun collectResultsOfDynamicChapter(name: String, trailingLambda: TrailingLambda): Any? =
        (results[name] as List<*>).map { trailingLambda.evaluateWith(it) }
}

/** Evaluates [source] with [vars] against [provider]. */
fun qep(source: String, vararg vars: Pair<String, Any?>, provider: TestProvider = TestProvider()): Any? =
    QepEvaluator(provider).evaluate(source, mapOf(*vars))
