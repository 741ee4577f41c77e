/*
 * The `null` literal: its text is fixed to "null" and its [literalValue] wraps null, so evaluating
 * it yields null.
 */
package de.dalvorio.mqp.qep.ast.literal

import de.dalvorio.mqp.qep.ast.support.TypedValue
import de.dalvorio.mqp.qep.print.PrintOptions

data class NullLiteral(
    override val startPos: Int,
    override val endPos: Int
) : Literal("null", startPos, endPos) {
    override val literalValue: TypedValue<Nothing?> get() = TypedValue(null)
    override fun toStringAST(options: PrintOptions): String = "null"
}
