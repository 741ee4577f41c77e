/*
 * Holds an identifier followed by a postfix operator, registering only the identifier as a child
 * of QepNode.
 */
package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.ast.operator.UnaryPostfixOperator
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * Postfix unary expression.
 *
 * ```
 * val x = a!!
 * val y = a++
 * ```
 */
data class PostfixUnaryExpression(
    override val startPos: Int,
    override val endPos: Int,
    val identifier: Identifier,
    val postfix: UnaryPostfixOperator,
) : QepNode(startPos, endPos, identifier) {
override fun toStringAST(
    options: PrintOptions,
): String {
    // Both parts are joined with no space, so a and !! print as a!!.
    return identifier.toStringAST(options) + postfix.toStringAST(options)
}

}
