package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * Expression inside string. Acts as a wrapper.
 *
 * ```
 * val x = "${ expression }"
 * ```
 */
data class StringNestedExpression(
    override val startPos: Int,
    override val endPos: Int,
    val expression: QepNode,
) : QepNode(startPos, endPos, expression) {

override fun toStringAST(
    options: PrintOptions,
): String {
    return "\${${expression.toStringAST(options)}}"
}
}
