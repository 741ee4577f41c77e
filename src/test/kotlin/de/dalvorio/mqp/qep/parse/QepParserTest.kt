/*
 * Parses qep source with QepParser and checks the node types, the offsets and the error messages
 * it produces. It also checks that printing a parsed tree with toStringAST gives text that parses
 * to the same printed form and evaluates to the same value. Parsing yields a Block whose
 * statements hold one node per statement. A statement ends at a semicolon or a line break.
 */
package de.dalvorio.mqp.qep.parse

import de.dalvorio.mqp.qep.ast.base.Block
import de.dalvorio.mqp.qep.ast.expression.FunctionExpression
import de.dalvorio.mqp.qep.ast.expression.Identifier
import de.dalvorio.mqp.qep.ast.expression.IndexingExpression
import de.dalvorio.mqp.qep.ast.expression.MultiplicationExpression
import de.dalvorio.mqp.qep.ast.expression.NavigationExpression
import de.dalvorio.mqp.qep.ast.expression.ParenthesizedExpression
import de.dalvorio.mqp.qep.ast.expression.PostfixUnaryExpression
import de.dalvorio.mqp.qep.ast.expression.PrefixUnaryExpression
import de.dalvorio.mqp.qep.ast.expression.StringNestedExpression
import de.dalvorio.mqp.qep.ast.expression.TrailingLambdaFunctionExpression
import de.dalvorio.mqp.qep.ast.expression.WhenEntry
import de.dalvorio.mqp.qep.ast.expression.WhenExpression
import de.dalvorio.mqp.qep.ast.literal.BooleanLiteral
import de.dalvorio.mqp.qep.ast.literal.CollectionLiteral
import de.dalvorio.mqp.qep.ast.literal.DoubleLiteral
import de.dalvorio.mqp.qep.ast.literal.FloatLiteral
import de.dalvorio.mqp.qep.ast.literal.IntLiteral
import de.dalvorio.mqp.qep.ast.literal.LongLiteral
import de.dalvorio.mqp.qep.ast.literal.NullLiteral
import de.dalvorio.mqp.qep.ast.literal.StringLine
import de.dalvorio.mqp.qep.ast.literal.StringLiteral
import de.dalvorio.mqp.qep.ast.operator.UnaryPostfixOperator
import de.dalvorio.mqp.qep.ast.operator.UnaryPrefixOperator
import de.dalvorio.mqp.qep.ast.support.toQepNode
import de.dalvorio.mqp.qep.eval.function.audit.MultiAuditAccessor
import de.dalvorio.mqp.qep.print.PrintOptions
import de.dalvorio.mqp.qep.qep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.text.ParseException

class QepParserTest {

    /**
     * single fails if the source holds more than one statement, so each check sees exactly the
     * node it names.
     */
    private fun single(source: String) = QepParser.parse(source).statements.single()

    @Test
    fun `literals and statements`() {
        // 3000000000 has no L suffix, but it exceeds Int range, so it becomes a LongLiteral. 2e3
        // has an exponent and no f, so it is a DoubleLiteral.
        val block = QepParser.parse("42; 3000000000\n42L; 1.5; 1.5f; 2e3; true; null; [1, x]")
        assertEquals(
            listOf(
                IntLiteral::class, LongLiteral::class, LongLiteral::class, DoubleLiteral::class, FloatLiteral::class,
                DoubleLiteral::class, BooleanLiteral::class, NullLiteral::class, CollectionLiteral::class
            ),
            block.statements.map { it::class }
        )
        assertEquals(3000000000L, (block.statements[1] as LongLiteral).value)
        // A collection literal keeps its source text, including the unresolved name x.
        assertEquals("[1, x]", (block.statements[8] as CollectionLiteral).text)
    }

    @Test
    fun `strings keep their text and split templates`() {
        // The source is "a\"\$b $c${d}". Escapes stay as written in the literal part. Template
        // names carry end-exclusive offsets counted from the opening quote at 0, so c spans 9 to
        // 10 and d spans 12 to 13.
        val line = single("\"a\\\"\\\$b \$c\${d}\"") as StringLine
        assertEquals(StringLiteral(0, 0, "a\\\"\\\$b "), line.parts[0])
        assertEquals(Identifier(9, 10, "c"), (line.parts[1] as StringNestedExpression).expression)
        assertEquals(Identifier(12, 13, "d"), (line.parts[2] as StringNestedExpression).expression)
    }

    @Test
    fun `calls, suffixes and operators`() {
        // Suffixes nest from the right: indexing wraps the trailing-lambda call, which wraps the
        // safe call b(1). The argument 1 sits at offset 5 after "a?.b(".
        val call = single("a?.b(1).c { x, y -> x }[0]") as IndexingExpression
        val lambdaCall = call.target as TrailingLambdaFunctionExpression
        assertEquals(listOf("x", "y"), lambdaCall.lambdaBlock.variables)
        val inner = lambdaCall.target as FunctionExpression
        assertTrue(inner.safeCall)
        assertEquals(IntLiteral(5, 6, "1", 1), inner.value.single())

        // A lambda that declares no parameters gets the implicit variable it.
        assertEquals(listOf("it"), (single("run { it }") as TrailingLambdaFunctionExpression).lambdaBlock.variables)
        assertTrue((single("a?.b") as NavigationExpression).safeNavigation)
        assertEquals(UnaryPostfixOperator.NOT_NULL, (single("a!!.b") as NavigationExpression).let { (it.target as PostfixUnaryExpression).postfix })
        assertEquals(UnaryPrefixOperator.DECREMENT, (single("--a") as PrefixUnaryExpression).prefix)
        // parts alternate operands and operators (a, *, -b, /, c). The line break after / does not
        // end the statement.
        assertEquals(5, (single("a * -b /\n c") as MultiplicationExpression).parts.size)
        assertInstanceOf(ParenthesizedExpression::class.java, single("(a)"))
    }

    @Test
    fun `when entries, else and block bodies`() {
        // else is kept apart in defaultEntry, so entries counts only the two guarded branches.
        val whenExpression = single("when {\n a -> 1\n b -> { 2; 3 }\n else -> 4\n}") as WhenExpression
        assertEquals(2, whenExpression.entries.size)
        assertInstanceOf(Block::class.java, (whenExpression.entries[1] as WhenEntry).block)
        assertEquals("else -> 4", whenExpression.defaultEntry!!.toStringAST(PrintOptions()))
    }

    @Test
    fun `positions are offsets in the source`() {
        val call = single("  foo(bar) ") as FunctionExpression
        // endPos is one past the closing parenthesis, and the surrounding spaces are left out.
        assertEquals(2 to 10, call.startPos to call.endPos)
        assertEquals(Identifier(6, 9, "bar"), call.value.single())
    }

    @Test
    fun `syntax errors name the offset and what was expected`() {
        // Each offset points at the token where something else was expected. For example, 18 is
        // the a that follows the else entry, and 5 is the end of the unclosed string.
        mapOf(
            "listOf(1 2)" to "Expected ')' at offset 9",
            "\"open" to "Expected '\"' at offset 5",
            "when { a }" to "Expected '->' at offset 9",
            "a b" to "Expected end of statement at offset 2",
            "a }" to "Expected end of input at offset 2",
            "f(" to "Expected an expression at offset 2",
            "x.1" to "Expected a name at offset 2",
            "when { else -> 1; a -> 2 }" to "Expected '}' after the else entry at offset 18",
        ).forEach { (source, message) ->
            val error = assertThrows<ParseException>(source) { QepParser.parse(source) }
            // The message only has to start with this text, so more detail may follow it.
            assertTrue(error.message!!.startsWith(message), error.message)
        }
    }

    @Test
    fun `printed text parses back to the same tree and value`() {
        listOf(
            "42; 3000000000; 42L; 1.5; 1.5f; true; null; [1, \"a\"]",
            "\"a \$n \${n * 2} \\\$x\"",
            "listOf(1, 2).map { it * n }.fold(0) { acc, x -> acc * x }",
            "listOf(n)?.get(0); listOf(n)[0]; listOf(n)?.size",
            "-n; +n; !false; ++m; m--; m!!; (n % 3) / 2",
            "when { false -> 1; n.toString().contains(\"5\") -> { 2; 3 }; else -> 4 }",
            "buildMap { it.put(\"a\", listOf(1).let { x -> x }) }",
        ).forEach { source ->
            val printed = QepParser.parse(source).toStringAST(PrintOptions())
            // The first print is compared with a reprint, not with the source, because printing
            // may change its layout. The reprint must equal the first print.
            assertEquals(printed, QepParser.parse(printed).toStringAST(PrintOptions()), source)
            // Both texts must also evaluate to the same value with n = 5 and m = 1.
            assertEquals(qep(source, "n" to 5, "m" to 1), qep(printed, "n" to 5, "m" to 1), source)
        }
    }

    @Test
    fun `values turned into nodes print as text that evaluates to them`() {
        // toQepNode turns each value into a node whose printed text evaluates back to an equal
        // value. The values include Long, Float, a string with a line break, nested collections
        // and an audit accessor.
        listOf(5, 5L, 1.5f, 2.5, 1.0E10, true, null, "s\nt", listOf(1, "a"), mapOf("k" to listOf(2L)), MultiAuditAccessor("m"))
            .forEach { value -> assertEquals(value, qep(value.toQepNode().toStringAST(PrintOptions()))) }
    }
}
