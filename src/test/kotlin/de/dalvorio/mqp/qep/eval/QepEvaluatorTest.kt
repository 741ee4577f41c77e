/*
 * Checks QepEvaluator end to end, mostly through the qep helper, which evaluates source text with
 * named variables against a fresh TestProvider. One test instead builds AST nodes by hand, with -1
 * positions, and passes them to evaluate directly. The other tests cover name lookup order,
 * null-safe access, operators, numeric widening and when selection. Each one asserts either a
 * result or the exception type, and sometimes the message, that a failure must raise.
 */
package de.dalvorio.mqp.qep.eval

import de.dalvorio.mqp.qep.TestProvider
import de.dalvorio.mqp.qep.ast.base.Block
import de.dalvorio.mqp.qep.ast.expression.FunctionExpression
import de.dalvorio.mqp.qep.ast.expression.Identifier
import de.dalvorio.mqp.qep.ast.expression.LambdaBlock
import de.dalvorio.mqp.qep.ast.expression.TrailingLambdaFunctionExpression
import de.dalvorio.mqp.qep.ast.literal.IntLiteral
import de.dalvorio.mqp.qep.ast.literal.StringLiteral
import de.dalvorio.mqp.qep.ast.support.toQepNode
import de.dalvorio.mqp.qep.qep
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class QepEvaluatorTest {

    @Test
    fun `a hand-built tree runs through the registry`() {
        val provider = TestProvider().apply { results["auditPassed@m"] = "true" }
        val passed = FunctionExpression(-1, -1, "passed",
            FunctionExpression(-1, -1, "ofKey", Identifier(-1, -1, "MultiAudit"), false, listOf(StringLiteral(-1, -1, "m"))),
            false, listOf())
        val put = FunctionExpression(-1, -1, "put", Identifier(-1, -1, "it"), false,
            listOf(StringLiteral(-1, -1, "a"), IntLiteral(-1, -1, "1", 1)))
        // buildMap has no receiver and no arguments; its lambda calls it.put("a", 1), so the block
        // evaluates to mapOf("a" to 1).
        val buildMap = TrailingLambdaFunctionExpression(-1, -1, "buildMap", null, false, listOf(),
            LambdaBlock(-1, -1, listOf(), listOf(put)))
        val evaluator = QepEvaluator(provider)
        assertEquals(true, evaluator.evaluate(passed))
        assertEquals(mapOf("a" to 1), evaluator.evaluate(Block(-1, -1, listOf(buildMap))))
        // toQepNode wraps a plain value as a node, and evaluating that node gives the same Instant
        // back.
        assertEquals(Instant.DISTANT_PAST, evaluator.evaluate(Instant.DISTANT_PAST.toQepNode()))
    }

    @Test
    fun `blocks, literals and strings`() {
        // An empty source yields null rather than failing.
        assertNull(qep(""))
        // The statements are separated by ';' and only the last one is returned; the L and f
        // suffixes give Long and Float.
        assertEquals(listOf(2L, 1.5f, null), qep("1; [2L, 1.5f, null]"))
        // A line break after '*' continues the expression, but the break before [1] starts a new
        // statement, so 2 * 3 is dropped and [1] is returned.
        assertEquals(listOf(1), qep("2 *\n 3\n[1]"))
        // With n = 5: $n gives 5, $nothing prints a null as "null", ${n * 2} gives 10, and the
        // escaped dollar stays literal.
        assertEquals("a 5 null 10 \\\$x", qep("\"a \$n \$nothing \${n * 2} \\\$x\"", "n" to 5, "nothing" to null))
    }

    @Test
    fun `names are variables, then static targets`() {
        // A variable named List shadows the static target List.
        assertEquals(3, qep("List", "List" to 3))
        assertEquals(listOf(1), qep("List.of(1)"))
        // The error names the missing identifier or function, and any arguments show as (...).
        assertEquals("Unknown identifier x", assertThrows<RuntimeException> { qep("x") }.message)
        assertEquals("Unknown function Audit.x(...)", assertThrows<RuntimeException> { qep("Audit.x()") }.message)
        assertEquals("Unknown function foo(...)", assertThrows<RuntimeException> { qep("foo(1)") }.message)
    }

    @Test
    fun `calls find functions through supertypes, and lambdas see the caller's variables`() {
        // The value is an ArrayList, and contains is still found on it.
        assertEquals(true, qep("list.contains(2)", "list" to arrayListOf(1, 2)))
        // The lambda reads k from the caller's variables: 1*3 and 2*3.
        assertEquals(listOf(3, 6), qep("listOf(1, 2).map { it * k }", "k" to 3))
        assertEquals(listOf(2), qep("listOf(1).map { x -> x * 2 }"))
    }

    @Test
    fun `safe calls and navigation on null give null, plain ones fail`() {
        // ?. on null short-circuits to null, for a property as well as for a call.
        assertNull(qep("x?.size", "x" to null))
        assertNull(qep("x?.toString()", "x" to null))
        // Without ?., a null receiver or a null indexed value raises NullPointerException.
        assertThrows<NullPointerException> { qep("x.size", "x" to null) }
        assertThrows<NullPointerException> { qep("x.toString()", "x" to null) }
        assertThrows<NullPointerException> { qep("x[0]", "x" to null) }
    }

    @Test
    fun `properties and indexing`() {
        assertEquals(2, qep("listOf(1, 2).size"))
        assertEquals("b", qep("listOf(\"a\", \"b\")[1]"))
        // String has no length property here, and the message names both the property and the
        // receiver type.
        assertEquals("Unknown property length of String", assertThrows<RuntimeException> { qep("\"a\".length") }.message)
    }

    @Test
    fun `unary operators`() {
        assertEquals(false, qep("!true"))
        assertEquals(-5L, qep("-x", "x" to 5L))
        assertEquals(2.5, qep("+x", "x" to 2.5))
        // With n = 5: ++n gives 6, n-- gives 6 and leaves 5, ++n gives 6, and --n gives 5; each
        // step writes back to n, left to right.
        assertEquals(listOf(6, 6, 6, 5), qep("listOf(++n, n--, ++n, --n)", "n" to 5))
        assertEquals(5, qep("n!!", "n" to 5))
        // !! on null fails with a message that names the expression.
        assertEquals("n is null", assertThrows<NullPointerException> { qep("n!!", "n" to null) }.message)
        // Operators reject wrong operand types, and ++ needs a variable, not a literal.
        assertThrows<IllegalArgumentException> { qep("!1") }
        assertThrows<IllegalArgumentException> { qep("-\"a\"") }
        assertThrows<IllegalArgumentException> { qep("++5") }
    }

    @Test
    fun `multiplication keeps the widest type, left to right`() {
        // Int / Int truncates, so 7 / 2 is 3.
        assertEquals(3, qep("7 / 2"))
        assertEquals(3.5, qep("7 / 2.0"))
        // 2L * 3 gives the Long 6, and then * 2 gives 12L.
        assertEquals(12L, qep("2L * 3 * 2"))
        // 7 % 2 is the Int 1, and * 1.5f then widens it to the Float 1.5.
        assertEquals(1.5f, qep("7 % 2 * 1.5f"))
        // 2 / 4 truncates to 0 before * 8, which shows the left-to-right order.
        assertEquals(0, qep("2 / 4 * 8"))
        assertThrows<ArithmeticException> { qep("1 / 0") }
    }

    @Test
    fun `when takes the first true entry, else the default`() {
        // Only the first true entry runs, even though a later one also matches.
        assertEquals(2, qep("when { false -> 1; true -> 2; true -> 3 }"))
        // A block branch yields its last statement.
        assertEquals("b", qep("when { false -> 1; else -> { \"a\"; \"b\" } }"))
        // With no match and no else, the result is null.
        assertNull(qep("when { false -> 1 }"))
        // Entry conditions must be Boolean.
        assertThrows<IllegalArgumentException> { qep("when { 1 -> 1 }") }
    }
}
