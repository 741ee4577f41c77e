package de.dalvorio.mqp.qep.eval.function.collection

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireSingleInteger

object ListFunctions {

    fun register(functions: FunctionRegistry) {
        TopLevelListFunctions.register(functions)
        functions.registerInstanceFunction(List::class, "get") { get(target, arguments) }
        functions.registerInstanceFunction(List::class, "add") { add(target, arguments) }
        functions.registerInstanceFunction(List::class, "removeAt") { removeAt(target, arguments) }
    }

    /**
     * Returns the element at the given argument index in the list.
     * Throws an [IndexOutOfBoundsException] if the index is out of bounds.
     */
    private fun get(target: Any?, args: List<Any?>): Any? {
        require(target is List<*>) { "target must be a list" }
        val index = args.requireSingleInteger()
        return target[index]
    }

    /**
     * Adds the given element to the list as last element (add(element)).
     *
     * or
     *
     * Adds the given element to the list at the given index (add(index, element)).
     * all following elements are shifted right. Throws an [IndexOutOfBoundsException] if the index is out of bounds.
     */
    private fun add(target: Any?, args: List<Any?>?) {
        require(target is MutableList<*>) { "target must be a MutableList" }
        @Suppress("UNCHECKED_CAST")
        val list = target as MutableList<Any?>
        // Null or empty arguments fail here, before the size dispatch.
        require(!args.isNullOrEmpty()) { "Arguments list is empty" }
        when (args.size) {
            1 -> list.add(args.first())
            2 -> {
                val index = args.first()
                val element = args.last()
                // Only an Int index is accepted. For example, add(0, "x") inserts at the front and
                // shifts the rest, and an index equal to the size appends.
                if (index is Int) {
                    list.add(index, element)
                } else {
                    throw IllegalArgumentException("index must be an int")
                }
            }
            else -> {
                throw IllegalArgumentException("Expecting one argument or two arguments, but got ${args.size}")
            }
        }
    }

    /**
     * Removes the element at the given index from the list.
     * Returns the removed element.
     * index must be an integer.
     */
    private fun removeAt(target: Any?, args: List<Any?>): Any? {
        require(target is MutableList<*>) { "target must be a MutableList" }
        val index = args.requireSingleInteger()
        // No cast is needed here because removeAt takes only an Int, even on a star-projected
        // list.
        return target.removeAt(index)
    }
}
