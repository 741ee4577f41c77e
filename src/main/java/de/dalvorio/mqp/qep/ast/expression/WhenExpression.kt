/*
 * Prints a when with its entries and an optional default entry, all registered as children of
 * QepNode with the default last. The layout comes from options.whenExpressions: two flags add line
 * breaks after the opening brace and before the closing one. A separator string goes between
 * entries.
 */
package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

data class WhenExpression(
    override val startPos: Int,
    override val endPos: Int,
    val entries: List<QepNode>,
    val defaultEntry: QepNode?,
) : QepNode(startPos, endPos, *(entries + listOfNotNull(defaultEntry)).toTypedArray()) {
    override fun toStringAST(
        options: PrintOptions
    ) = StringBuilder("when {")
        .apply {
            if (options.whenExpressions.wrapAfterOpeningBrace) {
                append("\n")
            }
            // prependIndent indents every line of the joined text, including inner lines of
            // multi-line entries.
            append(
                entries.joinToString(options.whenExpressions.separateEntriesWith) {
                    it.toStringAST(options)
                }.prependIndent(options.indentWith)
            )
            if (defaultEntry != null) {
                append(options.whenExpressions.separateEntriesWith)
                append(
                    defaultEntry.toStringAST(options)
                        .prependIndent(options.indentWith)
                )
            }
            if (options.whenExpressions.wrapBeforeClosingBrace) {
                append("\n")
            }
            append("}")
        }
        .toString()
}
