/*
 * Prefix operators, each printing as its [sign]; the parser tries `++` and `--` before a single
 * `-` or `+`.
 */
package de.dalvorio.mqp.qep.ast.operator

import de.dalvorio.mqp.qep.print.PrintOptions

enum class UnaryPrefixOperator(val sign: String) {
    NOT("!"),
    MINUS("-"),
    PLUS("+"),
    INCREMENT("++"),
    DECREMENT("--");

    fun toStringAST(options: PrintOptions): String = sign
}
