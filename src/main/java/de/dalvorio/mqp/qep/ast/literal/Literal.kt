package de.dalvorio.mqp.qep.ast.literal

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.ast.support.TypedValue

/**
 * A node whose value is known without evaluation; [text] is its source text.
 */
abstract class Literal(open val text: String, startPos: Int, endPos: Int) : QepNode(startPos, endPos) {
    abstract val literalValue: TypedValue<*>
}
