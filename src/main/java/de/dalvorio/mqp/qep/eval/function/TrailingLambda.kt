package de.dalvorio.mqp.qep.eval.function

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.ast.expression.LambdaBlock

/**
 * The lambda of a call, bound to the caller's variables [ctx]. Both ways of running it return the
 * value of the block's last statement.
 */
class TrailingLambda(
    val block: LambdaBlock,
    private val ctx: Map<String, Any?>,
    private val evaluate: (QepNode, MutableMap<String, Any?>) -> Any?
) {
    /** Binds the block's variables to [values] in order. */
    fun evaluateWith(vararg values: Any?): Any? =
        evaluateWithContext(block.variables.zip(values).toMap())

    /** Runs the block with [variables] added to the caller's variables. */
    fun evaluateWithContext(variables: Map<String, Any?>): Any? =
        evaluate(block.asBlock(), (ctx + variables).toMutableMap())
}
