/*
 * Registers the standard script library: map and list constructors, parameter lookup from the
 * evaluation context, JSON conversion through the platform provider, scope splitting, a
 * localization builder, labels and string escaping. Each registered lambda only unpacks its call
 * and delegates to a private helper below or to the provider. The builder forms (buildMap,
 * buildList, buildLocalization) take no positional arguments apart from buildLocalization's
 * optional prefix. Their trailing lambda fills a fresh mutable container, and a read-only copy of
 * it is returned. The put, append and substitute instance functions work on a
 * LocalizedTextBuilder, such as the one buildLocalization exposes as "it".
 */
package de.dalvorio.mqp.qep.eval.function.std

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.TrailingLambda
import de.dalvorio.mqp.qep.eval.function.support.optionalString
import de.dalvorio.mqp.qep.eval.function.support.requireNullOrEmpty
import de.dalvorio.mqp.qep.eval.function.support.requireSingle
import de.dalvorio.mqp.qep.eval.function.support.requireSingleCollection
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import de.dalvorio.mqp.qep.eval.function.support.requireLocalizationMap
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

object StdLib {
    fun register(functions: FunctionRegistry, properties: TypePropertiesRegistry) {

        functions.registerTopLevelFunction("parameter") {
            parameter(ctx, arguments)
        }

        // mapOf takes alternating keys and values, while buildMap takes no arguments and fills a
        // string-keyed map from its trailing lambda.
        functions.registerTopLevelFunction("mapOf") {
            createMap(arguments)
        }

        functions.registerTopLevelFunction("buildMap") {
            createMap(arguments, requireTrailingLambda())
        }

        functions.registerTopLevelFunction("listOf") {
            createList(arguments)
        }

        // Unlike listOf, null arguments are dropped here.
        functions.registerTopLevelFunction("listOfNotNull") {
            createListOfNotNull(arguments)
        }

        functions.registerTopLevelFunction("buildList") {
            createList(arguments, requireTrailingLambda())
        }

        functions.registerTopLevelFunction("splitByScope") {
            splitByScope(arguments)
        }

        functions.registerTopLevelFunction("splitAllByScope") {
            splitAllByScope(arguments)
        }

        functions.registerTopLevelFunction("buildLocalization") {
            buildLocalization(arguments, requireTrailingLambda())
        }

        functions.registerInstanceFunction<LocalizedTextBuilder>("put") {
            localizedTextPut(target, arguments)
        }

        functions.registerInstanceFunction<LocalizedTextBuilder>("append") {
            localizedTextAppend(target, arguments)
        }

        functions.registerInstanceFunction<LocalizedTextBuilder>("substitute") {
            localizedTextSubstitute(target, arguments)
        }

        functions.registerTopLevelFunction("fromJsonString") {
            val jsonString = requireSingleString(arguments)
            platformFunctionsProvider.fromJsonString(jsonString)
        }

        functions.registerTopLevelFunction("toJsonString") {
            val obj = requireSingle(arguments)
            platformFunctionsProvider.toJsonString(obj)
        }

        functions.registerTopLevelFunction("Label") {
            createLabel(arguments)
        }
        // Makes displayName and fullScope readable as properties on Label values.
        properties.register(Label::class, mapOf("displayName" to Label::displayName))
        properties.register(Label::class, mapOf("fullScope" to Label::fullScope))

        // Registered for Any?, and Kotlin's Any?.toString() yields "null" for a null target.
        functions.registerInstanceFunction<Any?>("toString") {
            target.toString()
        }

        functions.registerInstanceFunction<Any?>("escape") {
            escape(target, arguments)
        }
    }

    /**
     * The single string argument is used as a key into the evaluation context, so an unknown name
     * yields null rather than an error.
     */
    private fun parameter(context: Map<String, Any?>, args: List<Any?>): Any? {
        return context[requireSingleString(args)]
    }

    /**
     * Arguments are read as key/value pairs: windowed(2, 2) over ("a", 1, "b", 2) gives [a, 1] and
     * [b, 2]. Odd counts are rejected first, so dropping partial windows never loses a trailing
     * key. A repeated key keeps its later value, because assignment overwrites.
     */
    private fun createMap(args: List<Any?>): Map<Any, Any?> {
        require(args.size % 2 == 0) { "Expecting an even number of arguments" }
        val temp = mutableMapOf<Any, Any?>()
        args.asSequence().windowed(2, 2, false).forEach { kv ->
            val key = kv.first()
            requireNotNull(key) { "Map key can't be null" }
            temp[key] = kv.last()
        }
        return temp.toMap()
    }

    /**
     * The trailing lambda is evaluated with the mutable map res. toMap copies it afterwards, so
     * the caller gets a snapshot taken after the lambda finished.
     */
    private fun createMap(args: List<Any?>, trailingLambdaContext: TrailingLambda): Map<String, Any?> {
        requireNullOrEmpty(args)
        val res = mutableMapOf<String, Any?>()
        trailingLambdaContext.evaluateWith(res)
        return res.toMap()
    }

    private fun createList(args: List<Any?>): List<Any?> {
        val res = mutableListOf<Any?>()
        args.forEach { res.add(it) }
        return res.toList()
    }

    /**
     * For example, (1, null, 2) gives [1, 2].
     */
    private fun createListOfNotNull(args: List<Any?>): List<Any?> {
        val res = mutableListOf<Any?>()
        args.filterNotNull().forEach { res.add(it) }
        return res.toList()
    }

    /**
     * Same pattern as the buildMap variant, but the trailing lambda fills a list.
     */
    private fun createList(args: List<Any?>, trailingLambdaContext: TrailingLambda): List<Any?> {
        requireNullOrEmpty(args)
        val res = mutableListOf<Any?>()
        trailingLambdaContext.evaluateWith(res)
        return res.toList()
    }

    /**
     * Scopes are de-duplicated by toSet before ScopedItems is built. Calls then go in a fixed
     * order: the item, then the map for missing scopes, then the result.
     */
    private fun splitByScope(args: List<Any?>): List<Map<String, Any?>> {
        require(args.size == 3) { "Expecting exactly 3 arguments" }
        val (item, scopes, missing) = args
        require(item is Map<*, *>) { "First argument must be a map" }
        require(scopes is Collection<*>) { "Second argument must be a list of values" }
        require(missing is Map<*, *>) { "Third argument must be a map" }
        val items = ScopedItems(scopes.toSet() as Set<String>)
        items.processItem(item as Map<String, Any>)
        items.processMissingScopes(missing as Map<String, Any>)
        return items.getResult()
    }

    /**
     * Like splitByScope, but it feeds every element of the first argument into one shared
     * ScopedItems. A non-map element throws mid-loop, after the earlier elements were already
     * processed.
     */
    private fun splitAllByScope(args: List<Any?>): List<Map<String, Any?>> {
        require(args.size == 3) { "Expecting exactly 3 arguments" }
        val (items, scopes, missing) = args
        require(items is Collection<*>) { "First argument must be a list of objects (maps)" }
        require(scopes is Collection<*>) { "Second argument must be a list of values" }
        require(missing is Map<*, *>) { "Third argument must be a map" }
        val result = ScopedItems(scopes.toSet() as Set<String>)
        items.forEach {
            require(it is Map<*, *>) { "Input item must be a map" }
            result.processItem(it as Map<String, Any>)
        }
        result.processMissingScopes(missing as Map<String, Any>)
        return result.getResult()
    }

    /**
     * The optional prefix goes into the lambda's context under "qep::localizedText::prefix",
     * beside the builder under "it". The builder's result is read only after the lambda has run.
     */
    private fun buildLocalization(args: List<Any?>, trailingLambdaContext: TrailingLambda): Map<String, String> {
        val prefix = optionalString(args)
        val scope = LocalizedTextBuilder()
        trailingLambdaContext.evaluateWithContext(
            mutableMapOf(
                "it" to scope,
                "qep::localizedText::prefix" to prefix
            )
        )
        return scope.result
    }

    /**
     * The target must be a LocalizedTextBuilder and there must be exactly two arguments, a string
     * key and a string value.
     */
    private fun localizedTextPut(target: Any?, args: List<Any?>) {
        require(target is LocalizedTextBuilder) { "target must be an LocalizedTextBuilder" }
        require(args.size == 2) { "Expecting exactly 2 arguments, but got ${args.size}" }
        require(args.isNotEmpty()) { "Arguments list is empty" }
        require(args.size == 2) { "Expecting exactly two arguments, but got ${args.size}" }
        val key = args.first()!!
        require(key is String) { "Expecting a ${String::class}, but got $key" }
        val value = args.last()
        require(value is String) { "Expecting a ${String::class}, but got $value" }
        target.put(key, value)
    }

    /**
     * Exactly one non-null argument is accepted. A string is appended as is; anything else must
     * pass requireLocalizationMap before it is appended.
     */
    private fun localizedTextAppend(target: Any?, args: List<Any?>) {
        require(target is LocalizedTextBuilder) { "target must be an LocalizedTextBuilder" }
        require(args.size == 1) { "Expecting exactly 1 argument, but got ${args.size}" }
        val arg = requireNotNull(requireSingle(args)) { "Expecting non-null argument" }
        if (arg is String) {
            target.append(arg)
        } else {
            target.append(requireLocalizationMap(arg))
        }
    }

    /**
     * The first argument must be an Int and the second any non-null value; both are passed to the
     * builder's substitute.
     */
    private fun localizedTextSubstitute(target: Any?, args: List<Any?>) {
        require(target is LocalizedTextBuilder) { "target must be an LocalizedTextBuilder" }
        require(args.size == 2) { "Expecting exactly 2 argument, but got ${args.size}" }
        require(args.isNotEmpty()) { "Arguments list is empty" }
        require(args.size == 2) { "Expecting exactly two arguments, but got ${args.size}" }
        val key = args.first()!!
        require(key is Int) { "Expecting a ${Int::class}, but got $key" }
        val value = args.last()
        require(value is Any) { "Expecting a ${Any::class}, but got $value" }
        target.substitute(key, value)
    }

    /**
     * The single string argument becomes the Label's scope.
     */
    private fun createLabel(args: List<Any?>): Label {
        val scope = requireSingleString(args)
        return Label(scope)
    }

    /**
     * In "html" mode "&" is replaced first, so the ampersands added by the later entities are not
     * escaped again: "a&b<" becomes "a&amp;b&lt;". "linefeed" turns both a real newline and the
     * two-character text backslash-n into "<br>". Any other mode throws.
     */
    private fun escapeString(string: String, modes: Collection<*>): String {
        var sanitized = string
        // Modes are applied in list order, so order changes the output. For "a<b\n", ["html",
        // "linefeed"] gives "a&lt;b<br>", while ["linefeed", "html"] turns the inserted tag into
        // "&lt;br&gt;".
        modes.forEach { mode ->
            sanitized = when (mode) {
                "html" -> sanitized.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;")
                "linefeed" -> sanitized.replace("\n", "<br>").replace("\\n", "<br>")
                else -> throw IllegalArgumentException("Unexpected escape mode $mode")
            }
        }
        return sanitized
    }

    /**
     * The single argument must be a non-empty collection of modes. A string target is escaped
     * directly, and a collection is mapped to a list of escaped strings. A map keeps its keys and
     * escapes only its values. A null or other target throws.
     */
    private fun escape(target: Any?, args: List<Any?>): Any? {
        val modes = requireSingleCollection(args)
        require(modes.isNotEmpty()) { "Escape modes must not be empty" }
        return when (target) {
            is String -> escapeString(target, modes)
            is Collection<*> -> target.map {
                // Each element is checked just before it is escaped, so one non-string element
                // fails the whole call.
                require(it is String) { "List to escape contains non-string value $it" }
                escapeString(it, modes)
            }
            is Map<*, *> -> target.mapValues { (_, v) ->
                require(v is String) { "Map to escape contains non-string value $v" }
                // Map values go through the same per-value check, while keys are left unchanged
                // and unchecked.
                escapeString(v, modes)
            }
            else -> throw IllegalArgumentException("Escaping only possible for strings, collections of strings, " +
                    "or localized text maps")
        }
    }
}
