/*
 * Registers the script functions that read audit score results. Static functions under "Audit"
 * read one audit's outputs, while "MultiAudit.ofKey" returns an accessor whose instance functions
 * read the same outputs for that key. Each function checks its arguments, builds a variable name
 * through a SurveyScore entry's varName, and passes that name to
 * platformFunctionsProvider.resultOf, loadJsonOutput or loadBooleanOutput.
 */
package de.dalvorio.mqp.qep.eval.function.audit

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireEmpty
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

object AuditFunctions {

    fun register(
        functionRegistry: FunctionRegistry,
        properties: TypePropertiesRegistry
    ) {
        // Audit.outputs takes no arguments and returns the provider's outputs directly, without
        // building a variable name.
        functionRegistry.registerStaticFunction("Audit", "outputs") {
            arguments.requireEmpty()
            platformFunctionsProvider.outputs()
        }

        registerScoreFunctions(functionRegistry)
        registerMultiAuditScoreFunctions(functionRegistry)
    }

    private fun registerScoreFunctions(
        functionRegistry: FunctionRegistry
    ) {
        // Keyed functions pass their one string argument to varName, so each key names its own
        // output. For example, Audit.scoreIntermediate("x") reads the intermediate output named
        // from "x". Score and scoreIntermediate go through resultOf, and the classification,
        // display and label outputs go through loadJsonOutput.
        functionRegistry.registerStaticFunction("Audit", "scoreIntermediate") {
            val key = arguments.requireSingleString()
            platformFunctionsProvider.resultOf(
                SurveyScore.AuditScoreIntermediateOutput.varName(key)
            )
        }
        functionRegistry.registerStaticFunction("Audit", "scopedIntermediate") {
            val key = arguments.requireSingleString()
            loadJsonOutput(SurveyScore.ScopedScoreIntermediateOutput.varName(key))
        }
        functionRegistry.registerStaticFunction("Audit", "classification") {
            val key = arguments.requireSingleString()
            loadJsonOutput(SurveyScore.AuditClassificationOutput.varName(key))
        }
        // passed is the one single-audit function read through loadBooleanOutput, while
        // scopedPassed below goes through loadJsonOutput.
        functionRegistry.registerStaticFunction("Audit", "passed") {
            arguments.requireEmpty()
            loadBooleanOutput(SurveyScore.AuditPassOutput.varName())
        }
        functionRegistry.registerStaticFunction("Audit", "score") {
            arguments.requireEmpty()
            platformFunctionsProvider.resultOf(SurveyScore.AuditScoreOutput.varName())
        }
        functionRegistry.registerStaticFunction("Audit", "scoreDisplay") {
            loadJsonOutput(SurveyScore.AuditScoreDisplayOutput.varName())
        }
        functionRegistry.registerStaticFunction("Audit", "scoreLabels") {
            loadJsonOutput(SurveyScore.AuditScoreLabelOutput.varName())
        }
        functionRegistry.registerStaticFunction("Audit", "scopedClassification") {
            val key = arguments.requireSingleString()
            loadJsonOutput(SurveyScore.ScopedClassificationOutput.varName(key))
        }
        functionRegistry.registerStaticFunction("Audit", "scopedPassed") {
            loadJsonOutput(SurveyScore.ScopedPassOutput.varName())
        }
        functionRegistry.registerStaticFunction("Audit", "scopedScore") {
            loadJsonOutput(SurveyScore.ScopedScoreOutput.varName())
        }
    }

    /**
     * Each instance function receives a MultiAuditAccessor as target and also passes its
     * multiAuditKey to varName. For example, MultiAudit.ofKey("a").passed() reads
     * AuditPassOutput.varName(multiAuditKey = "a").
     */
    private fun registerMultiAuditScoreFunctions(
        functionRegistry: FunctionRegistry
    ) {
        // Builds no output itself. It only wraps the key so the MultiAuditAccessor instance functions
        // below can scope each output name to that audit.
        functionRegistry.registerStaticFunction("MultiAudit", "ofKey") {
            MultiAuditAccessor(arguments.requireSingleString())
        }

        functionRegistry.registerInstanceFunction(MultiAuditAccessor::class, "classification") {
            val key = arguments.requireSingleString()
            // require throws IllegalArgumentException with this message for any other target type.
            // On success it smart-casts target, so target.multiAuditKey can be read below.
            require(target is MultiAuditAccessor) { "Target must be a MultiAuditAccessor" }

            // Both keys are passed by position, with the script's key first and the accessor's
            // multiAuditKey second.
            loadJsonOutput(SurveyScore.AuditClassificationOutput.varName(key, target.multiAuditKey))
        }

        functionRegistry.registerInstanceFunction(MultiAuditAccessor::class, "passed") {
            arguments.requireEmpty()
            require(target is MultiAuditAccessor) { "Target must be a MultiAuditAccessor" }
            // A named argument is used because there is no per-output key here, so varName's other
            // parameters must keep their defaults.
            loadBooleanOutput(SurveyScore.AuditPassOutput.varName(multiAuditKey = target.multiAuditKey))
        }

        functionRegistry.registerInstanceFunction(MultiAuditAccessor::class, "score") {
            arguments.requireEmpty()
            require(target is MultiAuditAccessor) { "Target must be a MultiAuditAccessor" }
            // Like Audit.score, this goes through resultOf rather than a loader, and only the name
            // differs.
            platformFunctionsProvider.resultOf(SurveyScore.AuditScoreOutput.varName(multiAuditKey = target.multiAuditKey))
        }

        functionRegistry.registerInstanceFunction(MultiAuditAccessor::class, "scoreDisplay") {
            arguments.requireEmpty()
            require(target is MultiAuditAccessor) { "Target must be a MultiAuditAccessor" }
            loadJsonOutput(SurveyScore.AuditScoreDisplayOutput.varName(multiAuditKey = target.multiAuditKey))
        }

        functionRegistry.registerInstanceFunction(MultiAuditAccessor::class, "scoreLabels") {
            arguments.requireEmpty()
            require(target is MultiAuditAccessor) { "Target must be a MultiAuditAccessor" }
            loadJsonOutput(SurveyScore.AuditScoreLabelOutput.varName(multiAuditKey = target.multiAuditKey))
        }

        functionRegistry.registerInstanceFunction(MultiAuditAccessor::class, "scopedClassification") {
            val key = arguments.requireSingleString()
            require(target is MultiAuditAccessor) { "Target must be a MultiAuditAccessor" }
            // The scoped classification takes both keys, so one accessor can read a separate
            // classification for each scope key of the same audit.
            loadJsonOutput(SurveyScore.ScopedClassificationOutput.varName(key, target.multiAuditKey))
        }
        functionRegistry.registerInstanceFunction(MultiAuditAccessor::class, "scopedPassed") {
            require(target is MultiAuditAccessor) { "Target must be a MultiAuditAccessor" }
            loadJsonOutput(SurveyScore.ScopedPassOutput.varName(multiAuditKey = target.multiAuditKey))
        }
        functionRegistry.registerInstanceFunction(MultiAuditAccessor::class, "scopedScore") {
            arguments.requireEmpty()
            require(target is MultiAuditAccessor) { "Target must be a MultiAuditAccessor" }
            loadJsonOutput(SurveyScore.ScopedScoreOutput.varName(multiAuditKey = target.multiAuditKey))
        }
    }
}
