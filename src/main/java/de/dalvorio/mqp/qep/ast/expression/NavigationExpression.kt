package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * Accessing a property or method given the [target]
 *
 * If [safeNavigation] is enabled, the syntax is target?.identifier
 */
public data class NavigationExpression(
    override val startPos: Int,
    override val endPos: Int,
    val target: QepNode,
    val identifier: Identifier,
    val safeNavigation: Boolean
) : QepNode(startPos, endPos) {
    /**
     * Prints target.identifier, or target?.identifier when safeNavigation is set. Neither target
     * nor identifier is handed to QepNode as a child.
     */
    override fun toStringAST(options: PrintOptions): String = buildString {
        append(target.toStringAST(options))
        if (safeNavigation) append("?.") else append(".")
        append(identifier.toStringAST(options))
    }
}
