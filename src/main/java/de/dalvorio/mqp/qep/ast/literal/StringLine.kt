/*
 * Represents a quoted string built from parts: StringLiteral segments hold plain text and other
 * nodes are embedded pieces. The parts also become the children, and equality and hashing use only
 * the parts, never positions.
 */
package de.dalvorio.mqp.qep.ast.literal

import de.dalvorio.mqp.qep.ast.base.EquatableNode
import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

data class StringLine(override val startPos: Int, override val endPos: Int, val parts: List<QepNode>):
    QepNode(startPos, endPos, children = *parts.toTypedArray()), EquatableNode {

    /**
     * Literal segments are inlined by bare payload, without their own quotes; every other part
     * prints through its toStringAST.
     */
    override fun toStringAST(options: PrintOptions): String = "\"${
        children.joinToString("") { 
            when(it) {
                is StringLiteral -> it.payload
                else -> it.toStringAST(options)
            }
        }
    }\""

    override fun equals(other: Any?): Boolean =
        if(other is StringLine) {
            parts == other.parts
        } else if(other is StringLiteral) {
            // A line holding exactly one literal part equals a StringLiteral with the same
            // payload.
            parts.size == 1 && parts.first().let { it is StringLiteral && it.payload == other.payload }
        } else {
            super.equals(other)
        }

    override fun hashCode(): Int {
        return parts.hashCode()
    }

    /**
     * Joins only Literal and nested StringLine values and drops other parts, e.g. ["a", x, "b"]
     * gives "ab"; null comes only when no such part exists.
     */
    fun literalValue(): String? =
        parts.filter { part -> part is Literal || part is StringLine }
            .let { filteredParts ->
                if(filteredParts.isEmpty())
                    null
                else
                    filteredParts.let {
                        StringBuilder().apply {
                            filteredParts.forEach {
                                when(it) {
                                    is Literal -> append(it.literalValue.value)
                                    is StringLine -> append(it.literalValue() ?: "")
                                }
                            }
                        }.toString()
                    }
            }
}
