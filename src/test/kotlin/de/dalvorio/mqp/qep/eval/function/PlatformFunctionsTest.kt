/*
 * Checks the platform-backed functions against a TestProvider whose maps hold results, task
 * parameters and global variables. Each test fills the provider, evaluates a script and compares
 * the values, or for misuse the exception type. The Audit and MultiAudit.ofKey accessors read
 * results under fixed variable names, and some of them decode the stored JSON. resultOf and
 * collectResultsOfDynamicChapter read results, Task and taskParameter read parameters, and
 * GlobalVar writes JSON text and reads it back decoded.
 */
package de.dalvorio.mqp.qep.eval.function

import de.dalvorio.mqp.qep.TestProvider
import de.dalvorio.mqp.qep.eval.QepEvaluator
import de.dalvorio.mqp.qep.eval.function.platform.ErrorThrowingPlatformFunctionsProvider
import de.dalvorio.mqp.qep.eval.function.platform.MissingFunctionImplementationException
import de.dalvorio.mqp.qep.eval.function.platform.NullReturningPlatformFunctionsProvider
import de.dalvorio.mqp.qep.qep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlatformFunctionsTest {

    @Test
    fun `audit outputs are read under their result variable names`() {
        // These are the keys whose accessors decode the stored JSON, so the script gets the bare
        // name back; the @m entries are the variants for MultiAudit key "m".
        val json = listOf(
            "scopedScoreIntermediate_k", "auditClassification_k", "auditScoreDisplay", "auditScoreLabels",
            "scopedClassification_k", "scopedPassed", "scopedScore", "auditClassification_k@m", "auditScoreDisplay@m",
            "auditScoreLabels@m", "scopedClassification_k@m", "scopedPassed@m", "scopedScore@m"
        )
        val provider = TestProvider()
        // Every key stores its own name as quoted JSON. The keys outside json come back still
        // quoted, so scoreIntermediate and score return the raw text.
        provider.results += (json + listOf("auditScoreIntermediate_k", "auditScore", "auditScore@m")).associateWith { "\"$it\"" }
        // One key holds the text "true" and the other a Boolean false, and passed() yields true
        // and false, so it accepts both forms.
        provider.results += mapOf("auditPassed" to "true", "auditPassed@m" to false)
        // The replace turns each "m." into MultiAudit.ofKey("m")., so the second half of the list
        // reads the @m keys; ofKey("x") has no stored value and passed() gives null.
        assertEquals(
            json.take(7) + listOf("\"auditScoreIntermediate_k\"", "\"auditScore\"", true) +
                    json.drop(7) + listOf("\"auditScore@m\"", false, null),
            qep(
                """
                listOf(
                    Audit.scopedIntermediate("k"), Audit.classification("k"), Audit.scoreDisplay(), Audit.scoreLabels(),
                    Audit.scopedClassification("k"), Audit.scopedPassed(), Audit.scopedScore(),
                    Audit.scoreIntermediate("k"), Audit.score(), Audit.passed(),
                    m.classification("k"), m.scoreDisplay(), m.scoreLabels(), m.scopedClassification("k"),
                    m.scopedPassed(), m.scopedScore(), m.score(), m.passed(), MultiAudit.ofKey("x").passed()
                )
                """.trimIndent().replace("m.", "MultiAudit.ofKey(\"m\")."), provider = provider
            )
        )
        // outputs() returns the provider's outputs, which here are the keys of results.
        assertEquals(provider.results.keys, qep("Audit.outputs()", provider = provider))
        // A text that is neither true nor false makes passed() fail.
        provider.results["auditPassed"] = "yes"
        assertThrows<IllegalArgumentException> { qep("Audit.passed()", provider = provider) }
        // Extra arguments and a non-String key are rejected.
        assertThrows<IllegalArgumentException> { qep("Audit.passed(1)", provider = provider) }
        assertThrows<IllegalArgumentException> { qep("MultiAudit.ofKey(1)", provider = provider) }
    }

    @Test
    fun `results and dynamic chapters`() {
        val provider = TestProvider().apply { results += mapOf("q1" to 4, "chapter" to listOf(1, 2)) }
        // The trailing lambda is applied to each stored item, so [1, 2] becomes [2, 4].
        assertEquals(listOf(4, listOf(2, 4)), qep("listOf(resultOf(\"q1\"), collectResultsOfDynamicChapter(\"chapter\") { it * 2 })", provider = provider))
        // The lambda is required.
        assertThrows<IllegalArgumentException> { qep("collectResultsOfDynamicChapter(\"chapter\")", provider = provider) }
        // With no overrides, resultOf on the base provider raises
        // MissingFunctionImplementationException.
        assertThrows<MissingFunctionImplementationException> {
            QepEvaluator(ErrorThrowingPlatformFunctionsProvider()).evaluate("resultOf(\"q1\")")
        }
    }

    @Test
    fun `task parameters, raw or decoded`() {
        val provider = TestProvider().apply { taskParameters["p"] = "12" }
        // taskParameter and Task.jsonParameter decode "12" to 12, Task.parameter returns the raw
        // text, and a missing name gives null.
        assertEquals(listOf(12, "12", 12, null), qep("listOf(taskParameter(\"p\"), Task.parameter(\"p\"), Task.jsonParameter(\"p\"), taskParameter(\"x\"))", provider = provider))
    }

    @Test
    fun `global variables are stored as JSON`() {
        val provider = TestProvider()
        assertEquals(listOf("x", null), qep("GlobalVar.put(\"a\", \"x\"); listOf(GlobalVar.get(\"a\"), GlobalVar.get(\"b\"))", provider = provider))
        // The stored form is JSON, so "x" keeps its quotes.
        assertEquals("\"x\"", provider.globalVars["a"])
        // A null value and a missing value argument are both rejected.
        assertThrows<IllegalArgumentException> { qep("GlobalVar.put(\"a\", null)", provider = provider) }
        assertThrows<IllegalArgumentException> { qep("GlobalVar.put(\"a\")", provider = provider) }
        // With this provider, put cannot serialize 1, and the message reports both key and value.
        val error = assertThrows<RuntimeException> { QepEvaluator(NullReturningPlatformFunctionsProvider()).evaluate("GlobalVar.put(\"a\", 1)") }
        assertEquals("Cannot serialize global var for key=a with value: 1", error.message)
    }

    @Test
    fun `localized texts`() {
        // The script receives the provider's map unchanged.
        assertEquals(mapOf("de" to "de:title", "en" to "en:title"), qep("localizedText(\"title\")"))
    }
}
