/*
 * Postfix operators, which the parser attaches only after a bare name; each prints as its [sign].
 */
package de.dalvorio.mqp.qep.ast.operator

import de.dalvorio.mqp.qep.print.PrintOptions

enum class UnaryPostfixOperator(val sign: String) {
    NOT_NULL("!!"),
    INCREMENT("++"),
    DECREMENT("--");

    fun toStringAST(options: PrintOptions): String = sign
}
