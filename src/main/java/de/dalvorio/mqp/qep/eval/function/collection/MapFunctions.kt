package de.dalvorio.mqp.qep.eval.function.collection

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireMutableStringKeyMap
import de.dalvorio.mqp.qep.eval.function.support.requireNullOrEmpty
import de.dalvorio.mqp.qep.eval.function.support.requireSingle
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

object MapFunctions {

    fun register(functions: FunctionRegistry, properties: TypePropertiesRegistry) {
        TopLevelMapFunctions.register(functions)
        functions.registerInstanceFunction(Map::class, "containsKey") { containsKey(target, arguments) }
        functions.registerInstanceFunction(Map::class, "containsValue") { containsValue(target, arguments) }
        functions.registerInstanceFunction(Map::class, "get") { get(target, arguments) }
        functions.registerInstanceFunction(Map::class, "isEmpty") { isEmpty(target, arguments) }
        functions.registerInstanceFunction(Map::class, "toMutableMap") { toMutableMap(target, arguments) }
        functions.registerInstanceFunction(Map::class, "put") { put(target, arguments) }
        // keys and values are exposed as properties, not as callable functions.
        properties.register(Map::class, mapOf(
            "keys" to Map<*, *>::keys,
            "values" to Map<*, *>::values
        ))
    }

    /**
     * Returns true if the map contains the key in the argument.
     */
    private fun containsKey(target: Any?, args: List<Any?>): Boolean {
        require(target is Map<*, *>) { "target must be a map" }
        val arg = args.requireSingle()
        return target.containsKey(arg)
    }

    /**
     * Returns true if the map contains the value in the argument.
     */
    private fun containsValue(target: Any?, args: List<Any?>): Boolean {
        require(target is Map<*, *>) { "target must be a map" }
        val arg = args.requireSingle()
        return target.containsValue(arg)
    }

    /**
     * Returns the value corresponding to the given key from the argument,
     * or null if there is no such key in the map.
     */
    private fun get(target: Any?, args: List<Any?>): Any? {
        require(target is Map<*, *>) { "target must be a map" }
        val arg = args.requireSingle()
        // A missing key and a key mapped to null both yield null.
        return target[arg]
    }

    /**
     * Returns true if the map is empty
     */
    private fun isEmpty(target: Any?, args: List<Any?>): Any? {
        require(target is Map<*, *>) { "target must be a map" }
        args.requireNullOrEmpty()
        return target.isEmpty()
    }

    /**
     * Returns a new mutable map containing all key-value pairs from the original map.
     */
    private fun toMutableMap(target: Any?, args: List<Any?>): Any? {
        require(target is Map<*, *>) { "target must be a map" }
        args.requireNullOrEmpty()
        // The result is a separate copy, so put calls on it leave the target unchanged.
        return target.toMutableMap()
    }

    /**
     * Associates a value with the key from the provided arguments list.
     * The provided arguments list needs to contain one or two elements.
     * If it only contains one element, that element is used as the key and it's associated value within the map is
     * set to null.
     * If it contains two elements, the first element is used as the key and the second element is used as the value.
     */
    private fun put(target: Any?, args: List<Any?>?): Any? {
        // A null target skips the map check. The arguments are still validated, and the call then
        // returns null without storing anything.
        val map = target?.let { requireMutableStringKeyMap(it) }
        require(!args.isNullOrEmpty()) { "Arguments list is empty" }
        val keyValue = when (args.size) {
            1 -> {
                // A null key fails here with NullPointerException from !!, before the String
                // check.
                val key = args.first()!!
                if (key is String) {
                    // With one argument the key is stored with a null value, e.g. put("a") maps
                    // "a" to null.
                    Pair(key, null)
                } else {
                    throw IllegalArgumentException("Expecting a ${String::class}, but got $key")
                }
            }
            2 -> {
                val key = args.first()!!
                if (key is String) {
                    val value = args.last()
                    Pair(key, value)
                } else {
                    throw IllegalArgumentException("Expecting a ${String::class}, but got $key")
                }
            }
            else -> {
                throw IllegalArgumentException("Expecting one or two arguments but got ${args.size}")
            }
        }
        // Returns the previous value for the key, or null if the key was absent.
        return map?.put(keyValue.first, keyValue.second)
    }
}
