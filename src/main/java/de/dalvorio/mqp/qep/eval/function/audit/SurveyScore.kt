package de.dalvorio.mqp.qep.eval.function.audit

/**
 * The audit outputs and the names of the result variables they are stored under:
 * `<output>`, then `_<key>` for a keyed output, then `@<multiAuditKey>` for one audit of several.
 */
sealed class SurveyScore(private val output: String) {

    fun varName(key: String? = null, multiAuditKey: String? = null): String =
        output + (key?.let { "_$it" } ?: "") + (multiAuditKey?.let { "@$it" } ?: "")

    object AuditScoreIntermediateOutput : SurveyScore("auditScoreIntermediate")
    object ScopedScoreIntermediateOutput : SurveyScore("scopedScoreIntermediate")
    object AuditClassificationOutput : SurveyScore("auditClassification")
    object AuditPassOutput : SurveyScore("auditPassed")
    object AuditScoreOutput : SurveyScore("auditScore")
    object AuditScoreDisplayOutput : SurveyScore("auditScoreDisplay")
    object AuditScoreLabelOutput : SurveyScore("auditScoreLabels")
    object ScopedClassificationOutput : SurveyScore("scopedClassification")
    object ScopedPassOutput : SurveyScore("scopedPassed")
    object ScopedScoreOutput : SurveyScore("scopedScore")
}
