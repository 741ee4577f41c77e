package de.dalvorio.mqp.qep.eval.function.collection

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireNullOrEmpty
import de.dalvorio.mqp.qep.eval.function.support.requireSingle
import de.dalvorio.mqp.qep.eval.function.support.requireSingleCollection
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

object CollectionFunctions {

    fun register(functions: FunctionRegistry, properties: TypePropertiesRegistry) {
        // Each lambda receives the call's target and arguments. Every function checks the target
        // type itself, so a target that is not a collection fails with IllegalArgumentException.
        functions.registerInstanceFunction(Collection::class, "contains") { contains(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "containsAll") { containsAll(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "containsAllIn") { containsAllIn(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "containsAny") { containsAny(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "containsAnyIn") { containsAnyIn(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "isEmpty") { isEmpty(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "isNotEmpty") { isNotEmpty(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "indexOf") { indexOf(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "lastIndexOf") { lastIndexOf(target, arguments) }
        functions.registerInstanceFunction(Collection::class, "remove") { remove(target, arguments) }
        // size is exposed as a property rather than as a callable function.
        properties.register(
            Collection::class,
            mapOf("size" to Collection<*>::size)
        )
    }

    /**
     * Returns true if the collection contains the argument element.
     */
    private fun contains(target: Any?, args: List<Any?>): Boolean {
        require(target is Collection<*>) { "target must be a Collection" }
        val arg = args.requireSingle()
        return arg in target
    }

    /**
     * Returns true if all elements of the arguments are contained within the collection.
     */
    private fun containsAll(target: Any?, args: List<Any?>?): Boolean {
        // Unlike containsAllIn, each argument is one element to look for, so containsAll(1, 2)
        // checks both. With no arguments the result is true.
        require(target is Collection<*>) { "target must be a Collection" }
        return target.containsAll(args ?: throw IllegalArgumentException("args is null"))
    }

    /**
     * Returns true if all elements of the input collection are contained in the target collection.
     */
    private fun containsAllIn(target: Any?, args: List<Any?>): Boolean {
        require(target is Collection<*>) { "target must be a Collection" }
        val inputCollection = args.requireSingleCollection()
        // The input here is one collection argument. An empty input collection yields true.
        return inputCollection.all { it in target }
    }

    /**
     * Returns true if at least one element from the input collection is contained in the target collection.
     */
    private fun containsAny(target: Any?, args: List<Any?>?): Boolean {
        require(target is Collection<*>) { "target must be a Collection" }
        // Each argument is an element to look for. With no arguments the result is false.
        return (args ?: throw IllegalArgumentException("args is null")).any { it in target }
    }

    /**
     * Returns true if at least one element from the target collection is contained in the input collection.
     */
    private fun containsAnyIn(target: Any?, args: List<Any?>): Boolean {
        require(target is Collection<*>) { "target must be a Collection" }
        val inputCollection = args.requireSingleCollection()
        // Elements of the input are looked up in the target. An empty input collection yields
        // false.
        return inputCollection.any { it in target }
    }

    /**
     * Returns true if the collection is empty.
     */
    private fun isEmpty(target: Any?, args: List<Any?>): Boolean {
        require(target is Collection<*>) { "target must be a Collection" }
        args.requireNullOrEmpty()
        return target.isEmpty()
    }

    /**
     * Returns true if the collection is not empty.
     */
    private fun isNotEmpty(target: Any?, args: List<Any?>): Boolean {
        require(target is Collection<*>) { "target must be a Collection" }
        args.requireNullOrEmpty()
        return target.isNotEmpty()
    }

    /**
     * Returns the first index of the given argument element that is contained in the collection
     * Returns -1 if the element is not contained in the collection.
     */
    private fun indexOf(target: Any?, args: List<Any?>): Int {
        require(target is Collection<*>) { "target must be a Collection" }
        val arg = args.requireSingle()
        // For a target that is not a List, the index follows the collection's iteration order.
        return target.indexOf(arg)
    }

    /**
     * Returns the last index of the given argument element that is contained in the collection
     * Returns -1 if the element is not contained in the collection.
     */
    private fun lastIndexOf(target: Any?, args: List<Any?>): Int {
        require(target is Collection<*>) { "target must be a Collection" }
        val arg = args.requireSingle()
        return target.lastIndexOf(arg)
    }

    /**
     * Removes the given argument element from the collection.
     * Returns true if the argument was contained in the collection.
     */
    private fun remove(target: Any?, args: List<Any?>): Boolean {
        require(target is MutableCollection<*>) { "target must be a MutableCollection" }
        val arg = args.requireSingle()
        // The cast is needed because remove cannot take a value on a star-projected
        // MutableCollection. The is-check above guarantees the runtime type.
        @Suppress("UNCHECKED_CAST")
        return (target as MutableCollection<Any?>).remove(arg)
    }
}
