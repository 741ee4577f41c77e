/*
 * Registers collection operations such as mapping, filtering, folding, numeric aggregates,
 * min/max, grouping and any/all as instance functions on Iterable in a FunctionRegistry, so
 * evaluated expressions can call them on any Iterable value. Each registration block reads target,
 * arguments and the trailing lambda from its receiver and forwards them to a private helper of the
 * same name. Every helper first requires the target to be an Iterable, then checks the argument
 * list or the lambda's variable count. It then evaluates the lambda per element with evaluateWith
 * and type-checks each result, throwing RuntimeException on a mismatch. The object holds no state,
 * so only the one-time call to register matters.
 */
package de.dalvorio.mqp.qep.eval.lambda

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.TrailingLambda
import de.dalvorio.mqp.qep.eval.function.support.requireEmpty
import de.dalvorio.mqp.qep.eval.function.support.requireSingle
import de.dalvorio.mqp.qep.eval.function.support.plus

/**
 * Stateless holder; nothing is callable by name until register has been run on the registry that
 * evaluates the expressions.
 */
object IterableLambdas {
    fun register(registry: FunctionRegistry) {
        registry.registerInstanceFunction(Iterable::class, "map") {
            map(target, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "mapNotNull") {
            mapNotNull(target, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "flatMap") {
            flatMap(target, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "filter") {
            filter(target, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "fold") {
            fold(target, arguments, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "reduce") {
            reduce(target, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "joinToString") {
            joinToString(target, arguments, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "average") {
            average(target, arguments)
        }
        // count is the only entry where the lambda is optional: with a trailing lambda it counts
        // matching elements, without one it counts all elements; countWithPredicate returns a
        // non-null Int, so the elvis fallback is reached only when no lambda is given.
        registry.registerInstanceFunction(Iterable::class, "count") {
            trailingLambda?.let { lambda ->
                countWithPredicate(target, arguments, lambda)
            } ?: count(target, arguments)
        }
        registry.registerInstanceFunction(Iterable::class, "sum") {
            sum(target)
        }
        registry.registerInstanceFunction(Iterable::class, "sumOf") {
            sumOf(target, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "min") {
            min(target, arguments)
        }
        registry.registerInstanceFunction(Iterable::class, "minOrNull") {
            minOrNull(target, arguments)
        }
        registry.registerInstanceFunction(Iterable::class, "minOf") {
            minOf(target, arguments, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "minOfOrNull") {
            minOfOrNull(target, arguments, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "max") {
            max(target, arguments)
        }
        registry.registerInstanceFunction(Iterable::class, "maxOrNull") {
            maxOrNull(target, arguments)
        }
        registry.registerInstanceFunction(Iterable::class, "maxOf") {
            maxOf(target, arguments, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "maxOfOrNull") {
            maxOfOrNull(target, arguments, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "groupBy") {
            groupBy(target, arguments, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "any") {
            any(target, arguments, requireTrailingLambda())
        }
        registry.registerInstanceFunction(Iterable::class, "all") {
            all(target, arguments, requireTrailingLambda())
        }
    }

    /**
     * Requires a one-variable lambda; the result list has one entry per element, in iteration
     * order, nulls included.
     */
    private fun map(target: Any?, trailingLambda: TrailingLambda): Any {
        require(target is Iterable<*>) { "target must be an Iterable" }
        validateVarCount(trailingLambda, 1)
        return target.map { trailingLambda.evaluateWith(it) }
    }

    /**
     * Elements whose lambda result is null are dropped, so mapping [1, 2, 3] with a lambda that
     * yields null for 2 gives two results.
     */
    private fun mapNotNull(target: Any?, trailingLambda: TrailingLambda): Any {
        require(target is Iterable<*>) { "target must be an Iterable" }
        validateVarCount(trailingLambda, 1)
        return target.mapNotNull { trailingLambda.evaluateWith(it) }
    }

    private fun flatMap(target: Any?, trailingLambda: TrailingLambda): Any {
        require(target is Iterable<*>) { "target must be an Iterable" }
        validateVarCount(trailingLambda, 1)
        // Each lambda result must be a Collection, not merely an Iterable; for example [1, 2] with
        // x -> [x, x] flattens to [1, 1, 2, 2].
        return target.flatMap {
            when (val result = trailingLambda.evaluateWith(it)) {
                is Collection<*> -> result
                else -> throw RuntimeException("Expected a collection, but got $result")
            }
        }
    }

    private fun filter(target: Any?, trailingLambda: TrailingLambda): Any {
        require(target is Iterable<*>) { "target must be an Iterable" }
        validateVarCount(trailingLambda, 1)
        // A null or non-Boolean lambda result aborts the whole filter instead of dropping the
        // element.
        return target.filter {
            when (val result = trailingLambda.evaluateWith(it)) {
                is Boolean -> result
                else -> throw RuntimeException("Expected a boolean, but got $result")
            }
        }
    }

    /**
     * Needs exactly one argument, the initial accumulator, which must be non-null or the !!
     * throws; an empty target returns that initial value unchanged.
     */
    private fun fold(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Any {
        require(target is Iterable<*>) { "target must be an Iterable" }
        validateVarCount(trailingLambda, 2)
        arguments.requireSingle()
        val initial = arguments.first()!!
        val iterator = target.iterator()
        var accumulator = initial
        while (iterator.hasNext()) {
            // The accumulator is bound to the first lambda variable and the element to the second;
            // with initial 0, [1, 2, 3] and (a, e) -> a + e the accumulator runs 1, 3, 6.
            accumulator = trailingLambda.evaluateWith(accumulator, iterator.next())
                ?: throw RuntimeException("Accumulator may not evaluate to null")
        }
        return accumulator
    }

    /**
     * The first element seeds the accumulator, so a one-element target is returned without
     * evaluating the lambda, and an empty one throws.
     */
    private fun reduce(target: Any?, trailingLambda: TrailingLambda): Any? {
        require(target is Iterable<*>) { "target must be an Iterable" }
        validateVarCount(trailingLambda, 2)
        val iterator = target.iterator()
        if (!iterator.hasNext()) throw UnsupportedOperationException("Empty collection can't be reduced.")
        var accumulator: Any? = iterator.next()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Binds the two variables by name through a context map rather than evaluateWith;
            // unlike fold, a null result is kept as the next accumulator.
            accumulator = trailingLambda.evaluateWithContext(mutableMapOf(
                trailingLambda.block.variables[0] to accumulator,
                trailingLambda.block.variables[1] to next
            ))
        }

        return accumulator
    }

    /**
     * The single argument is used as the separator, and the lambda must turn every element into a
     * String.
     */
    private fun joinToString(
        target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda
    ): Any {
        require(target is Iterable<*>) { "target must be an Iterable" }
        validateVarCount(trailingLambda, 1)

        // Exactly one argument is accepted, and it must be a String.
        require(arguments.size == 1 && arguments.first() is String) {
            "Expected a string, but got ${arguments.joinToString(", ")}"
        }

        return target.joinToString(
            separator = arguments.first() as String, transform = {
                when (val result = trailingLambda.evaluateWith(it)) {
                    is String -> result
                    else -> throw RuntimeException("Expected a string, but got $result")
                }
            })
    }

    /**
     * Lambda results are collected into a list first, then summed starting from Int 0 with the
     * support plus, which decides the result's numeric type; an empty target yields 0.
     */
    private fun sumOf(target: Any?, trailingLambda: TrailingLambda): Number {
        require(target is Iterable<*>) { "target must be an Iterable" }
        validateVarCount(trailingLambda, 1)

        return target.map {
            when (val result = trailingLambda.evaluateWith(it)) {
                is Number -> result
                else -> throw RuntimeException("Expected a number, but got $result")
            }
        }.fold<Number, Number>(0) { acc, number -> acc.plus(number) }
    }

    /**
     * Takes no arguments; each matching element increments the count, and a wrap past
     * Int.MAX_VALUE to a negative value is reported as an ArithmeticException.
     */
    private fun countWithPredicate(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Int {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()
        var count = 0
        // An empty Collection returns 0 without evaluating the lambda; other empty Iterables
        // simply skip the loop.
        when {
            target is Collection<*> && target.isEmpty() -> return 0
        }
        for (element in target) {
            // A non-Boolean result throws, and the message quotes the element rather than the
            // lambda's result.
            val matches = trailingLambda.evaluateWith(element) as? Boolean
                ?: throw RuntimeException("Expected a boolean, but got $element")
            if (matches) {
                count++
                if (count < 0) throw ArithmeticException("Count overflow has happened.")
            }
        }
        return count
    }

    /**
     * The target is iterated twice, once by count() and once by the loop, so it must be
     * re-iterable; an empty target yields NaN.
     */
    private fun average(target: Any?, arguments: List<Any?>): Double {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()
        var sum = 0.0
        val count = target.count()
        when {
            count != 0 -> {
                for (element in target) {
                    // Every element is widened to Double before adding, so [1, 2, 4] averages to
                    // 7.0 / 3, about 2.333.
                    sum += (element as? Number)?.toDouble()
                        ?: throw RuntimeException("Expected a number, but got $element")
                }
                return sum / count
            }

            else -> return Double.NaN
        }
    }

    /**
     * Counts every element, including nulls, and accepts no arguments.
     */
    private fun count(target: Any?, arguments: List<Any?>): Int {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()
        return target.count()
    }

    /**
     * Unlike the other helpers, this one never sees the arguments; an empty target sums to Int 0.
     */
    private fun sum(target: Any?): Number {
        require(target is Iterable<*>) { "target must be an Iterable" }

        return target.map {
            when (it) {
                is Number -> it
                else -> throw RuntimeException("Expected a number, but got $it")
            }
        }.fold<Number, Number>(0) { acc, number -> acc.plus(number) }
    }

    private fun min(target: Any?, arguments: List<Any?>): Number {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        return target.map {
            when (it) {
                is Number -> it
                else -> throw RuntimeException("Expected a number, but got $it")
            }
        }.minBy { it.toDouble() }
    }

    /**
     * Same as min, but an empty target gives null instead of throwing.
     */
    private fun minOrNull(target: Any?, arguments: List<Any?>): Number? {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        return target.map {
            when (it) {
                is Number -> it
                else -> throw RuntimeException("Expected a number, but got $it")
            }
        }.minByOrNull { it.toDouble() }
    }

    private fun minOf(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Number {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        return target
            .map {
                trailingLambda.evaluateWith(it) as? Number
                    ?: throw RuntimeException("Expected a number, but got $it")
            }.minBy { it.toDouble() }
    }

    /**
     * Same as minOf, but an empty target gives null.
     */
    private fun minOfOrNull(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Number? {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        return target
            .map {
                trailingLambda.evaluateWith(it) as? Number
                    ?: throw RuntimeException("Expected a number, but got $it")
            }.minByOrNull { it.toDouble() }
    }

    /**
     * Mirrors min with maxBy: the first of equal maxima is returned, and an empty target throws.
     */
    private fun max(target: Any?, arguments: List<Any?>): Number {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        return target.map {
            when (it) {
                is Number -> it
                else -> throw RuntimeException("Expected a number, but got $it")
            }
        }.maxBy { it.toDouble() }
    }

    /**
     * Same as max, but an empty target gives null.
     */
    private fun maxOrNull(target: Any?, arguments: List<Any?>): Number? {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        return target.map {
            when (it) {
                is Number -> it
                else -> throw RuntimeException("Expected a number, but got $it")
            }
        }.maxByOrNull { it.toDouble() }
    }

    private fun maxOf(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Number {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        return target
            .map {
                trailingLambda.evaluateWith(it) as? Number
                    ?: throw RuntimeException("Expected a number, but got $it")
            }.maxBy { it.toDouble() }
    }

    /**
     * Same as maxOf, but an empty target gives null.
     */
    private fun maxOfOrNull(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Number? {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        return target
            .map {
                trailingLambda.evaluateWith(it) as? Number
                    ?: throw RuntimeException("Expected a number, but got $it")
            }.maxByOrNull { it.toDouble() }
    }

    /**
     * Keys are whatever the lambda returns, null included; mutableMapOf keeps key insertion order
     * and each list keeps element order, so [1, 2, 3, 4] keyed by x % 2 gives {1=[1, 3], 0=[2,
     * 4]}.
     */
    private fun groupBy(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Map<Any?, List<Any?>> {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        val map = mutableMapOf<Any?, MutableList<Any?>>()
        for (element in target) {
            val key = trailingLambda.evaluateWith(element)
            val list = map.getOrPut(key) { mutableListOf() }
            list += element
        }
        return map
    }

    /**
     * Stops at the first true result; an empty target, or one where every result is false, yields
     * false.
     */
    private fun any(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Boolean {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        when {
            (target is Collection<*>) && target.isEmpty() -> return false
        }

        for (element in target) {
            // The false branch continues the loop, so this return only exits on true or via the
            // throw.
            return when (trailingLambda.evaluateWith(element)) {
                true -> true
                false -> continue
                else -> throw RuntimeException("Expected a boolean, but got $element")
            }
        }
        return false
    }

    /**
     * Stops at the first false result; an empty target yields true, as does one where every result
     * is true.
     */
    private fun all(target: Any?, arguments: List<Any?>, trailingLambda: TrailingLambda): Boolean {
        require(target is Iterable<*>) { "target must be an Iterable" }
        arguments.requireEmpty()

        when {
            (target is Collection<*>) && target.isEmpty() -> return true
        }

        for (element in target) {
            // The true branch continues the loop, so this return only exits on false or via the
            // throw.
            return when (trailingLambda.evaluateWith(element)) {
                true -> continue
                false -> false
                else -> throw RuntimeException("Expected a boolean, but got $element")
            }
        }
        return true
    }

    /**
     * Checks the number of variables the lambda declares, not the values passed to it; the failure
     * message lists the declared names.
     */
    private fun validateVarCount(lambda: TrailingLambda, expected: Int) {
        val variables = lambda.block.variables
        require(variables.size == expected) {
            "expected exactly $expected variables, got ${variables.size}: ${variables.joinToString(", ")}"
        }
    }
}
