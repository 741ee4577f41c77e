/*
 * Wraps one child node, registers it as the only child of QepNode, and prints its text inside
 * round brackets.
 */
package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

data class ParenthesizedExpression(
    override val startPos: Int,
    override val endPos: Int,
    val expression: QepNode
) : QepNode(startPos, endPos, expression) {
override fun toStringAST(
    options: PrintOptions,
): String {
    return "(${expression.toStringAST(options)})"
}

}
