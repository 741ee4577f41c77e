package de.dalvorio.mqp.qep.example

import de.dalvorio.mqp.qep.eval.QepEvaluator
import de.dalvorio.mqp.qep.eval.function.platform.NullReturningPlatformFunctionsProvider

/**
 * Evaluates the expression given as the arguments and prints its value, for example
 * `listOf(1, 2, 3).map { it * 2 }.sum()` prints 12.
 */
fun main(args: Array<String>) {
    println(QepEvaluator(NullReturningPlatformFunctionsProvider()).evaluate(args.joinToString(" ")))
}
