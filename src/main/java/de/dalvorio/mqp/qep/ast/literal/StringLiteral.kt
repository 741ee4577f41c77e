/*
 * A plain text segment whose payload supplies the typed literal value, the printed form and
 * equality, so positions never affect equals or hashCode.
 */
package de.dalvorio.mqp.qep.ast.literal

import de.dalvorio.mqp.qep.ast.support.TypedValue
import de.dalvorio.mqp.qep.print.PrintOptions

data class StringLiteral(override val startPos: Int, override val endPos: Int, val payload: String): Literal(payload, startPos, endPos) {

    override val literalValue: TypedValue<String> = TypedValue(payload)

    /**
     * trimIndent strips the blank first and last lines and the tab indent, leaving just the
     * payload in quotes.
     */
    override fun toStringAST(options: PrintOptions): String = """
			"${payload}"
		""".trimIndent()

    override fun equals(other: Any?): Boolean =
        if(other is StringLiteral) {
            payload == other.payload
        } else super.equals(other)

    override fun hashCode(): Int {
        return payload.hashCode()
    }
}
