package de.dalvorio.mqp.qep.eval.function

/**
 * The value of a name such as `Audit` or `Instant` that static functions are registered on.
 */
data class StaticFunctionTarget(val name: String) {
    override fun toString(): String = name
}
