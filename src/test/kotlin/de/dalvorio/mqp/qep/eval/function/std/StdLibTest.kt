/*
 * Checks the standard functions that scripts call without a receiver: parameter lookup, map and
 * list builders, splitting items by scope, building localized texts, labels, JSON and escaping.
 * Each builder takes a trailing lambda whose it is the object being built, and returns that object
 * once the lambda has run. Misuse such as an odd key-value count, a null key or a wrong item type
 * raises IllegalArgumentException.
 */
package de.dalvorio.mqp.qep.eval.function.std

import de.dalvorio.mqp.qep.qep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StdLibTest {

    @Test
    fun `parameter reads a variable`() {
        assertEquals(1, qep("parameter(\"a\")", "a" to 1))
        // An unknown variable gives null rather than an error.
        assertNull(qep("parameter(\"b\")"))
    }

    @Test
    fun `maps and lists`() {
        // Arguments alternate between key and value, and null values are kept.
        assertEquals(mapOf("a" to 1, "b" to null), qep("mapOf(\"a\", 1, \"b\", null)"))
        assertEquals(mapOf("a" to 1, "b" to 2), qep("buildMap { it.put(\"a\", 1); it.put(\"b\", 2) }"))
        assertEquals(listOf(1, null), qep("listOf(1, null)"))
        assertEquals(listOf(1), qep("listOfNotNull(null, 1)"))
        // add(2) and then add(0, 1) inserts at the front, giving [1, 2].
        assertEquals(listOf(1, 2), qep("buildList { it.add(2); it.add(0, 1) }"))
        assertThrows<IllegalArgumentException> { qep("mapOf(\"a\")") }
        assertThrows<IllegalArgumentException> { qep("mapOf(null, 1)") }
        // buildList takes no arguments and needs its lambda.
        assertThrows<IllegalArgumentException> { qep("buildList(1) { it }") }
        assertThrows<IllegalArgumentException> { qep("buildList()") }
    }

    @Test
    fun `split by scope gives a row per item and scope`() {
        val item = "mapOf(\"name\", \"a\", \"score\", mapOf(\"s1\", 1), \"x\", null)"
        // Each scope yields a copy of the item with scope set. A map value is replaced by its
        // entry for that scope, and defaults fill only the keys that are missing: in s2 the score
        // is 0, while x stays null.
        assertEquals(
            listOf(
                mapOf("scope" to "s1", "name" to "a", "score" to 1, "x" to null),
                mapOf("scope" to "s2", "name" to "a", "x" to null, "score" to 0),
            ),
            qep("splitByScope($item, [\"s1\", \"s2\"], mapOf(\"score\", 0, \"x\", 9))")
        )
        assertEquals(
            listOf("a" to "s1", "b" to "s1"),
            (qep("splitAllByScope([mapOf(\"n\", \"a\"), mapOf(\"n\", \"b\")], [\"s1\"], mapOf())") as List<*>)
                .map { (it as Map<*, *>)["n"] to it["scope"] }
        )
        // Items must be maps, and splitByScope needs its defaults argument.
        assertThrows<IllegalArgumentException> { qep("splitAllByScope([1], [\"s1\"], mapOf())") }
        assertThrows<IllegalArgumentException> { qep("splitByScope(mapOf(), [\"s1\"])") }
    }

    @Test
    fun `buildLocalization puts, appends and substitutes`() {
        // substitute replaces {0} per language, and an appended map only touches the languages it
        // holds, adding fr; a plain string goes to every language; localizedText("title") inside
        // buildLocalization("form") reads the key form_title.
        assertEquals(
            mapOf("de" to "Hallo Welt! de:form_title", "en" to "Hello world en:form_title", "fr" to "! "),
            qep("""
                buildLocalization("form") {
                    it.put("de", "Hallo {0}")
                    it.put("en", "Hello {0}")
                    it.substitute(0, mapOf("de", "Welt", "en", "world"))
                    it.append(mapOf("de", "!", "fr", "!"))
                    it.append(" ")
                    it.append(localizedText("title"))
                }
            """.trimIndent())
        )
        // A plain substitute value is used for every language, and only the named placeholder
        // changes, so {1} remains.
        assertEquals(mapOf("de" to "1 {1}"), qep("buildLocalization { it.put(\"de\", \"{0} {1}\"); it.substitute(0, 1) }"))
        // Appended maps must hold strings, and put needs a text.
        assertThrows<IllegalArgumentException> { qep("buildLocalization { it.append(mapOf(\"de\", 1)) }") }
        assertThrows<IllegalArgumentException> { qep("buildLocalization { it.put(\"de\") }") }
    }

    @Test
    fun `labels, toString and JSON`() {
        // displayName is the last path segment, and fullScope is the whole path.
        assertEquals(listOf("c", "a/b/c", "a"), qep("listOf(Label(\"a/b/c\").displayName, Label(\"a/b/c\").fullScope, Label(\"a\").displayName)"))
        assertEquals("[1, 2]", qep("listOf(1, 2).toString()"))
        // These go through the provider's JSON: "12" decodes to 12, and "x" encodes with quotes.
        assertEquals(listOf(12, "\"x\""), qep("listOf(fromJsonString(\"12\"), toJsonString(\"x\"))"))
    }

    @Test
    fun `escape applies its modes in order`() {
        // With html first, < is escaped and then the line break becomes <br>; in the reverse
        // order, the <br> itself is escaped.
        assertEquals("a&lt;b<br>", qep("\"a<b\\n\".escape([\"html\", \"linefeed\"])"))
        assertEquals("a&lt;b&lt;br&gt;", qep("\"a<b\\n\".escape([\"linefeed\", \"html\"])"))
        // Lists and maps escape each string element or value.
        assertEquals(listOf("&amp;"), qep("listOf(\"&\").escape([\"html\"])"))
        assertEquals(mapOf("k" to "&gt;"), qep("mapOf(\"k\", \">\").escape([\"html\"])"))
        // At least one known mode is required, and collections must hold strings.
        assertThrows<IllegalArgumentException> { qep("\"a\".escape([])") }
        assertThrows<IllegalArgumentException> { qep("\"a\".escape([\"pdf\"])") }
        assertThrows<IllegalArgumentException> { qep("listOf(1).escape([\"html\"])") }
    }
}
