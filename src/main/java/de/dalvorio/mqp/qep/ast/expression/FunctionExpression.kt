package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * A call `name(a, b)`, `target.name(a, b)` or, with [safeCall], `target?.name(a, b)`; [value] holds
 * the arguments.
 */
data class FunctionExpression(
    override val startPos: Int,
    override val endPos: Int,
    val name: String,
    val target: QepNode?,
    val safeCall: Boolean,
    val value: List<QepNode>
) : QepNode(startPos, endPos, *value.toTypedArray()) {
    override fun toStringAST(options: PrintOptions): String = buildString {
        target?.let {
            append(it.toStringAST(options))
            append(if (safeCall) "?." else ".")
        }
        append(name)
        append(value.joinToString(", ", "(", ")") { it.toStringAST(options) })
    }
}
