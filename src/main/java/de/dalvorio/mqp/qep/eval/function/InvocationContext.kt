package de.dalvorio.mqp.qep.eval.function

import de.dalvorio.mqp.qep.eval.function.platform.PlatformFunctionsProvider

/**
 * What a registered function sees of its call. [target] is Unit for a top-level call.
 */
class InvocationContext(
    val platformFunctionsProvider: PlatformFunctionsProvider,
    val ctx: Map<String, Any?>,
    val target: Any,
    val name: String,
    arguments: List<Any?>,
    val trailingLambda: TrailingLambda?
) {
    /**
     * Typed without nulls so that functions taking `List<Any>` accept it as well as those taking
     * `List<Any?>`; an argument may still be null, and each function checks its arguments itself.
     */
    @Suppress("UNCHECKED_CAST")
    val arguments: List<Any> = arguments as List<Any>

    fun requireTrailingLambda(): TrailingLambda =
        trailingLambda ?: throw IllegalArgumentException("Function $name expects a trailing lambda")
}
