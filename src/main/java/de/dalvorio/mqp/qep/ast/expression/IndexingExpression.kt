package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * An [IndexingExpression] is used to refer to an indexed property of a collection
 */
public data class IndexingExpression(
    override val startPos: Int,
    override val endPos: Int,
    val target: QepNode,
    val indexExpression: QepNode
) : QepNode(startPos, endPos, indexExpression) {
    /**
     * Prints as target[index]. Only indexExpression is handed to QepNode as a child, not target.
     */
    override fun toStringAST(options: PrintOptions): String =
        "${target.toStringAST(options)}[${indexExpression.toStringAST(options)}]"
}
