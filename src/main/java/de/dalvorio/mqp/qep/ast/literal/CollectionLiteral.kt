package de.dalvorio.mqp.qep.ast.literal

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * A list written as `[a, b]`; [text] is its source text.
 */
data class CollectionLiteral(
    override val startPos: Int,
    override val endPos: Int,
    val text: String,
    val elements: List<QepNode>
) : QepNode(startPos, endPos, *elements.toTypedArray()) {
    override fun toStringAST(options: PrintOptions): String =
        elements.joinToString(", ", "[", "]") { it.toStringAST(options) }
}
