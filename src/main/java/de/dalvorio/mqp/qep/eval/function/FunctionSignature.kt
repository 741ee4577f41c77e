package de.dalvorio.mqp.qep.eval.function

import kotlin.reflect.KClass

sealed class FunctionSignature {
    /** True when this registered signature serves a call searched for as [other] on [target]. */
    open fun equalsSignature(other: FunctionSignature, target: Any?): Boolean = this == other
}

data class TopLevelFunctionSignature(val name: String) : FunctionSignature()

data class StaticFunctionSignature(val target: StaticFunctionTarget, val name: String) : FunctionSignature()

/**
 * Serves every target that is an instance of [type], so a function on Collection serves an ArrayList.
 */
data class InstanceFunctionSignature(val type: KClass<*>, val name: String) : FunctionSignature() {
    override fun equalsSignature(other: FunctionSignature, target: Any?): Boolean =
        other is InstanceFunctionSignature && other.name == name && type.isInstance(target)
}
