package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.Block
import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.print.PrintOptions

/**
 * A [LambdaBlock] is like a [Block] except that it may start with arguments for the lambda
 */
public data class LambdaBlock(
    override val startPos: Int,
    override val endPos: Int,
    val variables: List<String> = emptyList(),
    val statements: List<QepNode>
) : QepNode(startPos, endPos, *statements.toTypedArray()) {
    override fun toStringAST(options: PrintOptions): String {
        val builder = StringBuilder("{")
        // The parameter header is written unless there are no variables or the only one is "it".
        // For example, ["x"] gives "{x -> ", ["it"] gives "{", and ["a", "b"] gives "{a, b -> ".
        if ((variables.size == 1 && variables.first() != "it") || variables.size > 1) {
            // if there is only one variable named "it" we can omit it
            builder.append(variables.joinToString(", "))
            builder.append(" -> ")
        }
        if (options.lambdas.wrapAfterOpeningBrace) builder.append("\n")
        // Statements are joined first, and then every line of the result is indented, so
        // multi-line statements are indented throughout.
        builder.append(statements.joinToString(options.separateStatementsWith) {
            it.toStringAST(options)
        }.prependIndent(options.indentWith))
        if (options.lambdas.wrapBeforeClosingBrace) builder.append("\n")
        return builder.append("}").toString()
    }

    /** lambda blocks are often treated like a normal [Block] and dropping the [variables] */
    fun asBlock(): Block =
        Block(startPos, endPos, statements)
}
