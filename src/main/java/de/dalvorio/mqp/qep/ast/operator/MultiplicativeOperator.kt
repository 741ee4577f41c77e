package de.dalvorio.mqp.qep.ast.operator

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * The `*`, `/` or `%` between two factors of a MultiplicationExpression.
 */
data class MultiplicativeOperator(
    override val startPos: Int,
    override val endPos: Int,
    val sign: String
) : QepNode(startPos, endPos) {
    override fun toStringAST(options: PrintOptions): String = sign
}
