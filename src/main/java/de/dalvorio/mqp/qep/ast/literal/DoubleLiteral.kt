/*
 * A decimal number literal held as a Double; it prints through Double.toString, so `1e3` prints
 * back as `1000.0`, not as written.
 */
package de.dalvorio.mqp.qep.ast.literal

import de.dalvorio.mqp.qep.ast.support.TypedValue
import de.dalvorio.mqp.qep.print.PrintOptions

data class DoubleLiteral(
    override val startPos: Int,
    override val endPos: Int,
    override val text: String,
    val value: Double
) : Literal(text, startPos, endPos) {
    override val literalValue: TypedValue<Double> get() = TypedValue(value)
    override fun toStringAST(options: PrintOptions): String = value.toString()
}
