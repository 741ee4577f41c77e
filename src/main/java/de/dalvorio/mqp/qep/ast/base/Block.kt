package de.dalvorio.mqp.qep.ast.base

import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * A sequence of statements; its value is the value of the last statement.
 */
data class Block(
    override val startPos: Int,
    override val endPos: Int,
    val statements: List<QepNode>
) : QepNode(startPos, endPos, *statements.toTypedArray()) {
    override fun toStringAST(options: PrintOptions): String =
        statements.joinToString(options.separateStatementsWith) { it.toStringAST(options) }
}
