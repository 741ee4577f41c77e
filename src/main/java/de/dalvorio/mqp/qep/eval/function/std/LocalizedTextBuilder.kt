package de.dalvorio.mqp.qep.eval.function.std

/**
 * Builds a localized text, a map of language to text, inside `buildLocalization { ... }`.
 */
class LocalizedTextBuilder {
    private val texts = mutableMapOf<String, String>()

    val result: Map<String, String> get() = texts.toMap()

    fun put(language: String, text: String) {
        texts[language] = text
    }

    /** Appends [text] to the text of every language. */
    fun append(text: String) {
        texts.replaceAll { _, old -> old + text }
    }

    /** Appends each language's text; a language that is new starts with it. */
    fun append(localizedText: Map<String, String>) {
        localizedText.forEach { (language, text) -> texts[language] = texts[language].orEmpty() + text }
    }

    /**
     * Replaces the placeholder `{index}` in every language: a localization map gives each language
     * its own text, any other value its toString().
     */
    fun substitute(index: Int, value: Any) {
        texts.replaceAll { language, text ->
            val replacement = if (value is Map<*, *>) value[language]?.toString() else value.toString()
            replacement?.let { text.replace("{$index}", it) } ?: text
        }
    }
}
