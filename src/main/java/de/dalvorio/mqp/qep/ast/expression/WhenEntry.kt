package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.Block
import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * Only positions are passed to QepNode; it prints as `condition -> block`, a [Block] in braces.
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
        val body = if (block is Block) LambdaBlock(block.startPos, block.endPos, statements = block.statements) else block
        return "${condition.toStringAST(options)} -> ${body.toStringAST(options)}"
    }
}
