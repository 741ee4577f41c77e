/*
 * Checks round and toInt: round(n) keeps n decimals, whole numbers are returned unchanged, toInt
 * truncates toward zero, and wrong argument counts are rejected.
 */
package de.dalvorio.mqp.qep.eval.function.num

import de.dalvorio.mqp.qep.qep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NumberFunctionsTest {

    @Test
    fun `round and toInt`() {
        assertEquals(listOf(1.24, 0.12, 2.0, 7, 7L, -2), qep("listOf(1.2351.round(2), 0.125.round(2), 1.5f.round(0), 7.round(2), 7L.round(), -2.7.toInt())"))
        assertThrows<IllegalArgumentException> { qep("1.5.round()") }
        assertThrows<IllegalArgumentException> { qep("1.5.toInt(1)") }
    }
}
