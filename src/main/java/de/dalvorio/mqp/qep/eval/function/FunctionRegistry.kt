/*
 * Maps function signatures to handlers and dispatches by target kind: no target means a top-level
 * function, a StaticFunctionTarget a static one, and any other object an instance function keyed
 * by its runtime class. Static registration also records the target name in identifiers, and
 * invoke finds a handler and runs it with an InvocationContext.
 */
package de.dalvorio.mqp.qep.eval.function

import de.dalvorio.mqp.qep.eval.function.platform.PlatformFunctionsProvider
import kotlin.reflect.KClass

class FunctionRegistry(
    private val platformFunctionsProvider: PlatformFunctionsProvider
) {

    private val functions: MutableMap<FunctionSignature, (InvocationContext) -> Any?> = mutableMapOf()
    private val _identifiers = mutableMapOf<String, StaticFunctionTarget>()
    /**
     * Returns a copy, so callers cannot alter the registered targets.
     */
    val identifiers: Map<String, StaticFunctionTarget> get() = _identifiers.toMap()

    /**
     * Throws a RuntimeException naming target.name when nothing matches; a null target reaches the
     * handler as Unit, so handlers never see null.
     */
    fun invoke(
        ctx: Map<String, Any?> = mapOf(),
        target: Any? = null,
        name: String,
        arguments: List<Any?> = listOf(),
        trailingLambda: TrailingLambda? = null
    ): Any? =
        (find(target, name) ?: throw RuntimeException(
            "Unknown function ${
                target.let { if(it == null) "" else "${it}." }
            }$name(...)"
        )).let { function ->
            function(
                InvocationContext(
                    platformFunctionsProvider, ctx, target ?: Unit, name, arguments, trailingLambda
                )
            )
        }


    private fun find(target: Any?, name: String): ((InvocationContext) -> Any?)? =
        (
                if(target == null) TopLevelFunctionSignature(name)
                else if(target is StaticFunctionTarget)
                    StaticFunctionSignature(target, name)
                else
                    InstanceFunctionSignature(target::class, name)
                ).let { searchSignature ->
                    when {
                        functions.containsKey(searchSignature) -> functions[searchSignature]

                        else -> {
                            // Without an exact key match, the first key in insertion order whose
                            // equalsSignature accepts the search signature and actual target is
                            // used, so earlier registrations take precedence.
                            functions.keys.firstOrNull { it.equalsSignature(searchSignature, target) }
                                ?.let { functions[it] }
                        }
                    }
                }


    fun registerTopLevelFunction(name: String, function: InvocationContext.() -> Any?) {
        functions[TopLevelFunctionSignature(name)] = function
    }

    fun registerStaticFunction(target: String, name: String, function: InvocationContext.() -> Any?) {
        StaticFunctionTarget(target).let { staticTarget ->
            _identifiers[target] = staticTarget
            // Registering the same target name again replaces its identifier entry, and the same
            // signature replaces the earlier handler.
            functions[StaticFunctionSignature(staticTarget, name)] = function
        }
    }

    fun registerInstanceFunction(target: KClass<*>, name: String, function: InvocationContext.() -> Any?) {
        functions[InstanceFunctionSignature(target, name)] = function
    }

    /** Registers for the class of [T]; `Any?` registers for every target. */
    inline fun <reified T> registerInstanceFunction(name: String, noinline function: InvocationContext.() -> Any?) {
        registerInstanceFunction(T::class, name, function)
    }
}
