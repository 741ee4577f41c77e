package de.dalvorio.mqp.qep.ast.base

import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * Base of every node of the qep syntax tree. [startPos] and [endPos] are the offsets of the node's
 * source text (end exclusive), or -1 for a node that has no source text.
 */
abstract class QepNode(
    open val startPos: Int,
    open val endPos: Int,
    vararg children: QepNode
) {
    val children: List<QepNode> = children.toList()

    /** Prints the node as qep source text. */
    abstract fun toStringAST(options: PrintOptions): String
}
