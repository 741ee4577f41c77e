/*
 * A whole number held as a Long, written with an `L` suffix or too large for an Int; it always
 * prints with `L`.
 */
package de.dalvorio.mqp.qep.ast.literal

import de.dalvorio.mqp.qep.ast.support.TypedValue
import de.dalvorio.mqp.qep.print.PrintOptions

data class LongLiteral(
    override val startPos: Int,
    override val endPos: Int,
    override val text: String,
    val value: Long
) : Literal(text, startPos, endPos) {
    override val literalValue: TypedValue<Long> get() = TypedValue(value)
    override fun toStringAST(options: PrintOptions): String = "${value}L"
}
