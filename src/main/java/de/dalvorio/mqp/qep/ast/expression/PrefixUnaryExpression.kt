/*
 * Holds a prefix operator followed by any expression node, registering only the expression as a
 * child of QepNode.
 */
package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.ast.operator.UnaryPrefixOperator
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * Prefix unary expression.
 *
 * ```
 * val x = !a
 * val y = ++a
 * ```
 */
data class PrefixUnaryExpression(
    override val startPos: Int,
    override val endPos: Int,
    val prefix: UnaryPrefixOperator,
    val expression: QepNode,
) : QepNode(startPos, endPos, expression) {
override fun toStringAST(
    options: PrintOptions,
): String {
    // The operator text comes directly before the operand, so ! and a print as !a.
    return "${prefix.toStringAST(options)}${expression.toStringAST(options)}"
}

}
