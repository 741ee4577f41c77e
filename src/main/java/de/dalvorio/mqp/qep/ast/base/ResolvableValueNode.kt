package de.dalvorio.mqp.qep.ast.base

import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * Holds a runtime value that has no literal form, such as an Instant or a Duration.
 */
data class ResolvableValueNode(
    override val startPos: Int,
    override val endPos: Int,
    val value: Any
) : QepNode(startPos, endPos) {
    override fun toStringAST(options: PrintOptions): String = value.toString()
}
