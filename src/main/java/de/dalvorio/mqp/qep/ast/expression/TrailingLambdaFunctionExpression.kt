/*
 * Models a named call with an optional receiver, optional arguments and a trailing lambda block.
 * It prints the call back as source and offers helpers that read the arguments. No children are
 * passed to QepNode. The printer and both helpers read mutableArguments.
 */
package de.dalvorio.mqp.qep.ast.expression

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.ast.literal.Literal
import de.dalvorio.mqp.qep.ast.literal.StringLine
import de.dalvorio.mqp.qep.print.PrintOptions

class TrailingLambdaFunctionExpression(
    startPos: Int,
    endPos: Int,
    val name: String,
    val target: QepNode?,
    val safeCall: Boolean,
    arguments: List<QepNode>,
    val lambdaBlock: LambdaBlock,
) : QepNode(startPos, endPos) {
    /**
     * A new mutable list built from the constructor arguments, open to changes from the same
     * module.
     */
    internal var mutableArguments = arguments.toMutableList()

    override fun toStringAST(
        options: PrintOptions,
    ): String {
        val builder = StringBuilder()
        // safeCall matters only when a target exists, e.g. target x and name let print x?.let.
        target?.let {
            builder.append(it.toStringAST(options))
            if (safeCall) {
                builder.append('?')
            }
            builder.append(".")
        }
        builder.append(name)
        // An empty list drops the brackets, giving name { ... }.
        if (mutableArguments.isNotEmpty()) {
            builder.append("(")
            builder.append(mutableArguments.joinToString(", ") { it.toStringAST(options) })
            builder.append(")")
        }
        return builder.append(" ").append(lambdaBlock.toStringAST(options)).toString()
    }

    /**
     * List of string/boolean/numerical literal argument values in their literal representation.
     */
    fun literalArgumentValues(): List<Any?> =
        mutableArguments
            .flatMap {
                // Other node kinds add nothing, so the result can be shorter than the argument
                // list.
                when (it) {
                    is Literal -> listOf(it.literalValue.value)
                    is StringLine -> listOf(it.literalValue())
                    else -> emptyList()
                }
            }

    /**
     * Set of the names of all identifier arguments.
     */
    fun identifierArgumentNames(): Set<String> =
        mutableArguments
            .filterIsInstance<Identifier>()
            .map { it.name }
            .toSet()

}
