/*
 * Checks that qep evaluates string method calls on bound variables to the same values Kotlin
 * gives. It also checks that calls with the wrong number or type of arguments throw
 * IllegalArgumentException, and that text which is not a number throws NumberFormatException.
 */
package de.dalvorio.mqp.qep.eval.function.string

import de.dalvorio.mqp.qep.qep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StringFunctionsTest {

    @Test
    fun `string functions`() {
        // A trailing true makes contains and endsWith ignore case, so "B" is found in "a.b.c" only
        // with it. "2147483648" is one above Int.MAX_VALUE, so toIntOrNull yields null, while
        // "3000000000" still fits a Long.
        assertEquals(
            listOf(false, true, true, false, true, "c", "a.b", "x", "a\n  b", 1.5, null, 12, null, 3000000000L, null),
            qep(
                """
                listOf(
                    s.contains("B"), s.contains("B", true), s.endsWith("C", true), s.startsWith("b"), s.startsWith("a"),
                    s.substringAfterLast("."), s.substringBeforeLast("."), " x ".trim(), t.trimIndent(),
                    "1.5".toDouble(), "x".toDoubleOrNull(), "12".toInt(), "2147483648".toIntOrNull(),
                    "3000000000".toLong(), "1.5".toLongOrNull()
                )
                """.trimIndent(), "s" to "a.b.c", "t" to "\n  a\n    b\n"
            )
        )
        // A missing argument, a non-string argument or an extra argument each make the call fail
        // before it runs.
        assertThrows<IllegalArgumentException> { qep("\"a\".contains()") }
        assertThrows<IllegalArgumentException> { qep("\"a\".startsWith(1)") }
        assertThrows<IllegalArgumentException> { qep("\"a\".endsWith(\"a\", 1)") }
        assertThrows<IllegalArgumentException> { qep("\"a\".trim(1)") }
        // Unlike the OrNull variants, toInt lets a bad number surface as NumberFormatException.
        assertThrows<NumberFormatException> { qep("\"x\".toInt()") }
    }
}
