package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * A [MultiplicationExpression] is represented by a flattened list of multiplication factors given by [parts]
 */
public data class MultiplicationExpression(
    override val startPos: Int,
    override val endPos: Int,
    val parts: List<QepNode>
) : QepNode(startPos, endPos, *parts.toTypedArray()) {
    /**
     * Prints the children separated by single spaces, with no operator sign between them.
     */
    override fun toStringAST(options: PrintOptions): String =
        children.joinToString(" ") { it.toStringAST(options) }
}
