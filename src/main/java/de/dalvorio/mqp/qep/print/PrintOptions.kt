/*
 * An immutable bundle of print settings: the indent string, the statement separator, and one
 * nested group each for lambdas and for when expressions that says whether to wrap after the
 * opening brace and before the closing one; the when group also sets the entry separator.
 */
package de.dalvorio.mqp.qep.print

/**
 * How nodes are printed by toStringAST. The defaults give Kotlin-style multi-line output.
 */
data class PrintOptions(
    val indentWith: String = "    ",
    val separateStatementsWith: String = "\n",
    val lambdas: BraceOptions = BraceOptions(),
    val whenExpressions: WhenOptions = WhenOptions(),
) {
    data class BraceOptions(
        val wrapAfterOpeningBrace: Boolean = true,
        val wrapBeforeClosingBrace: Boolean = true,
    )

    data class WhenOptions(
        val wrapAfterOpeningBrace: Boolean = true,
        val wrapBeforeClosingBrace: Boolean = true,
        val separateEntriesWith: String = "\n",
    )
}
