/*
 * Runs the lambda-taking collection, map and scope functions through qep and compares the results
 * with what Kotlin returns for the same calls. The variables l and odd are bound by name, and
 * odd.contains stands in for an odd test. Separate tests pin down the rules for mixed number
 * types, empty input and lambdas with the wrong arity or result type.
 */
package de.dalvorio.mqp.qep.eval.lambda

import de.dalvorio.mqp.qep.qep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LambdasTest {

    @Test
    fun `iterable lambdas`() {
        // Worked values: fold(1) multiplies 1·1·2·3 = 6, average of 1, 2, 3 is 2.0, and groupBy {
        // it % 2 } puts key 1 first because 1 is met before 2.
        assertEquals(
            listOf(
                listOf(2, 4, 6), listOf(1, 3), listOf(1, 1, 2, 2, 3, 3), listOf(1, 3), 6, 6, "1-2-3", 2.0, 3, 2,
                6, 12, 1, null, 2, 1, 3, 3, 6, mapOf(1 to listOf(1, 3), 0 to listOf(2)), true, false
            ),
            qep(
                """
                listOf(
                    l.map { it * 2 }, l.mapNotNull { when { odd.contains(it) -> it; else -> null } },
                    l.flatMap { listOf(it, it) }, l.filter { odd.contains(it) }, l.fold(1) { a, x -> a * x },
                    l.reduce { a, x -> a * x }, l.joinToString("-") { it.toString() }, l.average(), l.count(),
                    l.count { odd.contains(it) }, l.sum(), l.sumOf { it * 2 }, l.min(), listOf().minOrNull(),
                    l.minOf { it * 2 }, l.minOfOrNull { it }, l.max(), l.maxOrNull(), l.maxOf { it * 2 },
                    l.groupBy { it % 2 }, l.any { odd.contains(it) }, l.all { odd.contains(it) }
                )
                """.trimIndent(), "l" to listOf(1, 2, 3), "odd" to listOf(1, 3)
            )
        )
    }

    @Test
    fun `iterable lambda rules`() {
        // Mixing Int, Long and Float gives a Float sum: 1 + 2 + 0.5 = 3.5f.
        assertEquals(3.5f, qep("listOf(1, 2L, 0.5f).sum()"))
        // An empty list averages to NaN rather than failing, while reduce on an empty list throws.
        assertEquals(Double.NaN, qep("listOf().average()"))
        // map takes a one-parameter lambda, so declaring two is an arity error.
        assertThrows<IllegalArgumentException> { qep("listOf(1).map { a, b -> a }") }
        // The lambda's result must fit the function: filter needs a Boolean, joinToString a
        // String, and fold a non-null accumulator.
        assertThrows<RuntimeException> { qep("listOf(1).filter { it }") }
        assertThrows<RuntimeException> { qep("listOf(1).joinToString(\",\") { it }") }
        assertThrows<RuntimeException> { qep("listOf(1).fold(0) { a, x -> null }") }
        assertThrows<UnsupportedOperationException> { qep("listOf().reduce { a, x -> a }") }
        // Calling a lambda function without its lambda is rejected like any bad argument list.
        assertThrows<IllegalArgumentException> { qep("listOf(1).map()") }
    }

    @Test
    fun `mapValues with one or two variables, and let`() {
        // With one variable, it is the map entry, whose value is read with get("value").
        assertEquals(mapOf("a" to 2), qep("mapOf(\"a\", 1).mapValues { it.get(\"value\") * 2 }"))
        // With two variables, the first binds the key and the second the value, giving "a1".
        assertEquals(mapOf("a" to "a1"), qep("mapOf(\"a\", 1).mapValues { k, v -> \"\$k\$v\" }"))
        assertThrows<IllegalArgumentException> { qep("mapOf(\"a\", 1).mapValues { a, b, c -> a }") }
        assertEquals(10, qep("5.let { it * 2 }"))
        // let accepts only the lambda, so an extra argument is an error.
        assertThrows<IllegalArgumentException> { qep("5.let(1) { it }") }
    }
}
