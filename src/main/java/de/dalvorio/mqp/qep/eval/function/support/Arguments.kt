/*
 * Validates the argument lists of registered functions. Each extension checks the list and returns
 * the single value already narrowed to the expected type. Each @JvmName twin offers the same check
 * as a plain function that takes the list; the distinct JVM names keep twin and extension from
 * clashing, since both would otherwise compile to a static method of the same name taking a List.
 */
package de.dalvorio.mqp.qep.eval.function.support

/*
 * Checks of a function's arguments. Each throws an IllegalArgumentException that says what was
 * expected and what came.
 */

fun List<Any?>.requireEmpty() {
    require(isEmpty()) { "Expecting no arguments, but got $size" }
}

fun List<Any?>?.requireNullOrEmpty() {
    require(isNullOrEmpty()) { "Expecting no arguments, but got ${this?.size}" }
}

@JvmName("requireNullOrEmptyOf")
fun requireNullOrEmpty(args: List<Any?>?) = args.requireNullOrEmpty()

/**
 * first() cannot fail after the size check; a single null argument is returned as null.
 */
fun List<Any?>.requireSingle(): Any? {
    require(size == 1) { "Expecting exactly one argument, but got $size" }
    return first()
}

@JvmName("requireSingleOf")
fun requireSingle(args: List<Any?>): Any? = args.requireSingle()

/**
 * A null argument fails, since null is not a String.
 */
fun List<Any?>.requireSingleString(): String =
    requireSingle().let { arg ->
        require(arg is String) { "Expecting a String, but got $arg" }
        arg
    }

@JvmName("requireSingleStringOf")
fun requireSingleString(args: List<Any?>): String = args.requireSingleString()

/**
 * Only an Int passes, so 2L or 2.0 fails.
 */
fun List<Any?>.requireSingleInteger(): Int =
    requireSingle().let { arg ->
        require(arg is Int) { "Expecting an Int, but got $arg" }
        arg
    }

fun List<Any?>.requireSingleCollection(): Collection<*> =
    requireSingle().let { arg ->
        require(arg is Collection<*>) { "Expecting a Collection, but got $arg" }
        arg
    }

@JvmName("requireSingleCollectionOf")
fun requireSingleCollection(args: List<Any?>): Collection<*> = args.requireSingleCollection()

/** Null when there is no argument, else the single string. */
fun optionalString(args: List<Any?>): String? =
    if (args.isEmpty()) null else args.requireSingleString()

/** A map of language to text. */
fun requireLocalizationMap(arg: Any?): Map<String, String> {
    // Every key and every value must be a String; an empty map passes.
    require(arg is Map<*, *> && arg.all { (key, value) -> key is String && value is String }) {
        "Expecting a localization map of String to String, but got $arg"
    }
    @Suppress("UNCHECKED_CAST")
    return arg as Map<String, String>
}

fun requireMutableStringKeyMap(arg: Any?): MutableMap<String, Any?> {
    require(arg is MutableMap<*, *> && arg.keys.all { it is String }) {
        "Expecting a mutable map with String keys, but got $arg"
    }
    @Suppress("UNCHECKED_CAST")
    return arg as MutableMap<String, Any?>
}
