/*
 * Checks collection, list and map functions called as methods on variables that hold Kotlin
 * collections. Several results are gathered into one listOf so they can be compared at once.
 * Mutating calls change the passed-in collection itself, which the map test reads back afterwards.
 * Wrong argument counts or types raise IllegalArgumentException.
 */
package de.dalvorio.mqp.qep.eval.function.collection

import de.dalvorio.mqp.qep.qep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CollectionFunctionsTest {

    @Test
    fun `collection functions`() {
        // With c = [1, 2, 2]: containsAll needs every argument, containsAny needs any one, and the
        // ...In forms take a single collection; for the duplicate 2, indexOf gives 1 and
        // lastIndexOf gives 2.
        assertEquals(
            listOf(true, false, true, false, true, false, true, false, 1, 2, 3),
            qep(
                """
                listOf(
                    c.contains(2), c.containsAll(1, 4), c.containsAllIn([1, 2]), c.containsAny(4, 5),
                    c.containsAnyIn([4, 2]), c.isEmpty(), listOf().isEmpty(), !c.isNotEmpty(),
                    c.indexOf(2), c.lastIndexOf(2), c.size
                )
                """.trimIndent(), "c" to listOf(1, 2, 2)
            )
        )
        // remove returns whether an element was removed, and it changes c in place.
        assertEquals(listOf(true, false, listOf(1)), qep("listOf(c.remove(2), c.remove(5), c)", "c" to mutableListOf(1, 2)))
        assertThrows<IllegalArgumentException> { qep("c.isEmpty(1)", "c" to listOf(1)) }
        assertThrows<IllegalArgumentException> { qep("c.containsAllIn(1)", "c" to listOf(1)) }
    }

    @Test
    fun `list functions`() {
        // With l = [2, 9]: removeAt(1) leaves [2], add(3) gives [2, 3], and add(0, 1) inserts at
        // the front, giving [1, 2, 3].
        assertEquals(
            listOf("b", listOf(1, 2, 3)),
            qep("l.removeAt(1); l.add(3); l.add(0, 1); listOf(List.of(\"a\", \"b\").get(1), l)", "l" to mutableListOf(2, 9))
        )
        // The index must be an Int, and add takes at most two arguments.
        assertThrows<IllegalArgumentException> { qep("l.add(\"0\", 1)", "l" to mutableListOf(1)) }
        assertThrows<IllegalArgumentException> { qep("l.add(0, 1, 2)", "l" to mutableListOf(1)) }
        assertThrows<IllegalArgumentException> { qep("l.get(\"0\")", "l" to listOf(1)) }
        // Indexing out of range raises IndexOutOfBoundsException.
        assertThrows<IndexOutOfBoundsException> { qep("l[5]", "l" to listOf(1)) }
    }

    @Test
    fun `map functions`() {
        val map = mutableMapOf<String, Any?>("a" to 1)
        assertEquals(
            listOf(true, false, 1, null, false, setOf("a"), true, mapOf("k" to 1)),
            qep(
                "listOf(m.containsKey(\"a\"), m.containsValue(2), m.get(\"a\"), m[\"x\"], m.isEmpty(), m.keys, " +
                        "m.values.contains(1), Map.of(\"k\", 1))", "m" to map
            )
        )
        // The put on toMutableMap() never reaches map, put("c") stores null, and put("a", 2)
        // returns the previous value 1.
        assertEquals(1, qep("m.toMutableMap().put(\"d\", 4); m.put(\"c\"); m.put(\"a\", 2)", "m" to map))
        assertEquals(mapOf("a" to 2, "c" to null), map)
        // Keys must be Strings, and Map.of needs complete key-value pairs.
        assertThrows<IllegalArgumentException> { qep("m.put(1, 2)", "m" to map) }
        assertThrows<IllegalArgumentException> { qep("Map.of(\"k\")") }
    }
}
