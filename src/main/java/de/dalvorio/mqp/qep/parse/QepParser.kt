package de.dalvorio.mqp.qep.parse

import de.dalvorio.mqp.qep.ast.base.Block
import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.ast.expression.FunctionExpression
import de.dalvorio.mqp.qep.ast.expression.Identifier
import de.dalvorio.mqp.qep.ast.expression.IndexingExpression
import de.dalvorio.mqp.qep.ast.expression.LambdaBlock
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
import de.dalvorio.mqp.qep.ast.operator.MultiplicativeOperator
import de.dalvorio.mqp.qep.ast.operator.UnaryPostfixOperator
import de.dalvorio.mqp.qep.ast.operator.UnaryPrefixOperator
import java.text.ParseException

object QepParser {
    /**
     * Parses qep source text into a [Block] of its statements. Node positions are offsets into
     * [source], the end exclusive. A syntax error throws a [ParseException] that names the offset
     * and what was expected.
     */
    @Throws(ParseException::class)
    fun parse(source: String): Block = Parser(source).root()
}

private class Parser(private val source: String) {
    private var pos = 0

    /** Above zero inside parentheses, brackets and templates, where a newline is white space. */
    private var nested = 0

    fun root(): Block = statements().also { if (pos < source.length) fail("end of input") }

    /** Statements separated by newlines or `;`, up to a `}` or the end of the text. */
    private fun statements(): Block {
        val saved = nested
        nested = 0
        val start = pos
        val statements = mutableListOf<QepNode>()
        while (true) {
            while (peek() in " \t\r\n;") pos++
            if (pos >= source.length || peek() == '}') break
            statements += expression()
            ws()
            if (pos < source.length && peek() !in "\n;}") fail("end of statement")
        }
        nested = saved
        return Block(start, pos, statements)
    }

    private fun expression(): QepNode {
        val first = prefix()
        val parts = mutableListOf(first)
        while (true) {
            ws()
            if (pos >= source.length || peek() !in "*/%") break
            parts += MultiplicativeOperator(pos, pos + 1, source[pos++].toString())
            // The next factor may stand on the next line.
            nested++
            ws()
            nested--
            parts += prefix()
        }
        return if (parts.size == 1) first else MultiplicationExpression(first.startPos, parts.last().endPos, parts)
    }

    private fun prefix(): QepNode {
        ws()
        val start = pos
        val operator = when {
            accept("++") -> UnaryPrefixOperator.INCREMENT
            accept("--") -> UnaryPrefixOperator.DECREMENT
            accept("!") -> UnaryPrefixOperator.NOT
            accept("-") -> UnaryPrefixOperator.MINUS
            accept("+") -> UnaryPrefixOperator.PLUS
            else -> return postfix()
        }
        val operand = prefix()
        return PrefixUnaryExpression(start, operand.endPos, operator, operand)
    }

    private fun postfix(): QepNode {
        var node = primary()
        while (true) {
            val end = pos
            // A call chain may go on at the start of the next line.
            var next = pos
            while (next < source.length && source[next].isWhitespace()) next++
            if (source.startsWith(".", next) || source.startsWith("?.", next)) pos = next
            node = when {
                node is Identifier && accept("!!") -> PostfixUnaryExpression(node.startPos, pos, node, UnaryPostfixOperator.NOT_NULL)
                node is Identifier && accept("++") -> PostfixUnaryExpression(node.startPos, pos, node, UnaryPostfixOperator.INCREMENT)
                node is Identifier && accept("--") -> PostfixUnaryExpression(node.startPos, pos, node, UnaryPostfixOperator.DECREMENT)
                accept("?.") -> member(node, true)
                accept(".") -> member(node, false)
                accept("[") -> {
                    nested++
                    val index = expression()
                    expect("]")
                    nested--
                    IndexingExpression(node.startPos, pos, node, index)
                }
                else -> {
                    pos = end
                    return node
                }
            }
        }
    }

    private fun member(target: QepNode, safe: Boolean): QepNode {
        ws()
        val start = pos
        return reference(target.startPos, target, name() ?: fail("a name"), start, safe)
    }

    /** A call with its arguments and trailing lambda, else a name or a property. */
    private fun reference(start: Int, target: QepNode?, name: String, nameStart: Int, safe: Boolean): QepNode {
        val nameEnd = pos
        var end = pos
        ws()
        val arguments = if (peek() == '(') list('(', ')').also { end = pos } else null
        ws()
        val lambda = if (peek() == '{') lambda() else null
        if (lambda == null) pos = end
        return when {
            lambda != null ->
                TrailingLambdaFunctionExpression(start, pos, name, target, safe, arguments ?: listOf(), lambda)
            arguments != null -> FunctionExpression(start, pos, name, target, safe, arguments)
            else -> {
                val identifier = Identifier(nameStart, nameEnd, name)
                if (target == null) identifier else NavigationExpression(start, nameEnd, target, identifier, safe)
            }
        }
    }

    private fun primary(): QepNode {
        ws()
        val start = pos
        val c = peek()
        return when {
            c.isDigit() -> number()
            c == '"' -> string()
            c == '[' -> list('[', ']').let { CollectionLiteral(start, pos, source.substring(start, pos), it) }
            c == '(' -> {
                pos++
                nested++
                val expression = expression()
                expect(")")
                nested--
                ParenthesizedExpression(start, pos, expression)
            }
            else -> when (val name = name() ?: fail("an expression")) {
                "true", "false" -> BooleanLiteral(start, pos, name, name == "true")
                "null" -> NullLiteral(start, pos)
                "when" -> whenExpression(start)
                else -> reference(start, null, name, start, false)
            }
        }
    }

    /** Expressions between [open] and [close], separated by commas. */
    private fun list(open: Char, close: Char): List<QepNode> {
        expect(open.toString())
        nested++
        val elements = mutableListOf<QepNode>()
        if (!accept(close.toString())) {
            do elements += expression() while (accept(","))
            expect(close.toString())
        }
        nested--
        return elements
    }

    /** `{ a, b -> statements }`; with no `->` the one variable is `it`. */
    private fun lambda(): LambdaBlock {
        val start = pos
        expect("{")
        val variables = parameters() ?: listOf("it")
        val block = statements()
        expect("}")
        return LambdaBlock(start, pos, variables, block.statements)
    }

    private fun parameters(): List<String>? {
        val start = pos
        val saved = nested
        nested = 1
        val names = mutableListOf<String>()
        do {
            ws()
            names += name() ?: break
        } while (accept(","))
        val found = names.isNotEmpty() && accept("->")
        nested = saved
        if (!found) pos = start
        return if (found) names else null
    }

    private fun whenExpression(start: Int): WhenExpression {
        expect("{")
        val saved = nested
        nested = 0
        val entries = mutableListOf<QepNode>()
        var defaultEntry: WhenEntry? = null
        while (true) {
            while (peek() in " \t\r\n;") pos++
            if (accept("}")) break
            if (defaultEntry != null) fail("'}' after the else entry")
            val entryStart = pos
            val condition = if (keyword("else")) Identifier(entryStart, pos, "else") else expression()
            expect("->")
            ws()
            val body = if (peek() == '{') lambda().asBlock() else expression()
            val entry = WhenEntry(entryStart, pos, condition, body)
            if (condition is Identifier && condition.name == "else") defaultEntry = entry else entries += entry
            ws()
            if (peek() !in "\n;}") fail("end of when entry")
        }
        nested = saved
        return WhenExpression(start, pos, entries, defaultEntry)
    }

    private fun number(): QepNode {
        val start = pos
        var decimal = false
        digits()
        if (peek() == '.' && source.getOrElse(pos + 1) { ' ' }.isDigit()) {
            decimal = true
            pos++
            digits()
        }
        if (peek() in "eE" && (source.getOrElse(pos + 1) { ' ' }.isDigit() ||
                    source.getOrElse(pos + 1) { ' ' } in "+-" && source.getOrElse(pos + 2) { ' ' }.isDigit())) {
            decimal = true
            pos += 2
            digits()
        }
        val digits = source.substring(start, pos)
        return when {
            peek() in "fF" -> FloatLiteral(start, ++pos, source.substring(start, pos), digits.toFloat())
            decimal -> DoubleLiteral(start, pos, digits, digits.toDouble())
            peek() == 'L' -> LongLiteral(start, ++pos, source.substring(start, pos), long(digits, start))
            else -> digits.toIntOrNull()?.let { IntLiteral(start, pos, digits, it) }
                ?: LongLiteral(start, pos, digits, long(digits, start))
        }
    }

    private fun long(digits: String, start: Int): Long =
        digits.toLongOrNull() ?: throw ParseException("Expected a whole number within Long at offset $start", start)

    private fun digits() {
        while (peek().isDigit()) pos++
    }

    /**
     * A string of text and `${expression}` or `$name` templates. A backslash keeps the next
     * character in the text, which is kept as written.
     */
    private fun string(): StringLine {
        val start = pos++
        val parts = mutableListOf<QepNode>()
        val text = StringBuilder()
        var textStart = pos
        fun endText() {
            if (text.isNotEmpty()) parts += StringLiteral(textStart, pos, text.toString())
            text.clear()
        }
        while (peek() != '"') {
            if (pos >= source.length) fail("'\"'")
            val partStart = pos
            if (text.isEmpty()) textStart = pos
            when {
                peek() == '\\' && pos + 1 < source.length -> {
                    text.append(source, pos, pos + 2)
                    pos += 2
                }
                source.startsWith("\${", pos) -> {
                    endText()
                    pos += 2
                    nested++
                    val expression = expression()
                    expect("}")
                    nested--
                    parts += StringNestedExpression(partStart, pos, expression)
                }
                peek() == '$' && source.getOrElse(pos + 1) { ' ' }.let { it.isLetter() || it == '_' } -> {
                    endText()
                    pos++
                    val name = name()!!
                    parts += StringNestedExpression(partStart, pos, Identifier(partStart + 1, pos, name))
                }
                else -> text.append(source[pos++])
            }
        }
        endText()
        if (parts.isEmpty()) parts += StringLiteral(pos, pos, "")
        pos++
        return StringLine(start, pos, parts)
    }

    private fun name(): String? {
        val start = pos
        if (!(peek().isLetter() || peek() == '_')) return null
        while (peek().isLetterOrDigit() || peek() == '_') pos++
        return source.substring(start, pos)
    }

    private fun keyword(word: String): Boolean {
        val end = pos + word.length
        if (!source.startsWith(word, pos) || source.getOrElse(end) { ' ' }.let { it.isLetterOrDigit() || it == '_' }) return false
        pos = end
        return true
    }

    private fun peek(): Char = source.getOrElse(pos) { '\u0000' }

    /** Skips spaces, and newlines too where they are white space. */
    private fun ws() {
        while (peek() in " \t\r" || (nested > 0 && peek() == '\n')) pos++
    }

    private fun accept(token: String): Boolean {
        ws()
        if (!source.startsWith(token, pos)) return false
        pos += token.length
        return true
    }

    private fun expect(token: String) {
        if (!accept(token)) fail("'$token'")
    }

    private fun fail(expected: String): Nothing {
        val found = when {
            pos >= source.length -> "end of input"
            source[pos] == '\n' -> "line break"
            else -> "'${source[pos]}'"
        }
        throw ParseException("Expected $expected at offset $pos, found $found", pos)
    }
}
