package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * A name: a variable, or a static target such as `Audit`.
 */
data class Identifier(
    override val startPos: Int,
    override val endPos: Int,
    val name: String
) : QepNode(startPos, endPos) {
    override fun toStringAST(options: PrintOptions): String = name
}
