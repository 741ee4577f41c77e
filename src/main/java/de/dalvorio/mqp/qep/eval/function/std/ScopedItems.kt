package de.dalvorio.mqp.qep.eval.function.std

/**
 * Splits items into one row per scope for splitByScope and splitAllByScope.
 */
class ScopedItems(private val scopes: Set<String>) {
    private val rows = mutableListOf<MutableMap<String, Any?>>()

    /**
     * Adds a row for each scope with the item's entries; a map value is keyed by scope and gives
     * only its entry for the row's scope, or nothing when it has none.
     */
    fun processItem(item: Map<String, Any>) {
        scopes.forEach { scope ->
            val row = mutableMapOf<String, Any?>("scope" to scope)
            item.forEach { (key, value) ->
                if (value !is Map<*, *>) row[key] = value
                else if (value.containsKey(scope)) row[key] = value[scope]
            }
            rows += row
        }
    }

    /** Sets, in every row, each key of [missing] that the row lacks. */
    fun processMissingScopes(missing: Map<String, Any>) {
        rows.forEach { row -> missing.forEach { (key, value) -> if (key !in row) row[key] = value } }
    }

    fun getResult(): List<Map<String, Any?>> = rows.map { it.toMap() }
}
