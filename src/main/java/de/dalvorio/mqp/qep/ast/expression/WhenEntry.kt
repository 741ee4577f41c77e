package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * Only positions are passed to QepNode; it prints as `condition -> block`.
 */
data class WhenEntry(
    override val startPos: Int,
    override val endPos: Int,
    val condition: QepNode,
    val block: QepNode
) : QepNode(startPos, endPos) {

    override fun toStringAST(
        options: PrintOptions,
    ): String {
        return "${condition.toStringAST(options)} -> ${block.toStringAST(options)}"
    }
}
