/*
 * Computes the value of a parsed qep tree. The evaluate methods parse text with QepParser when
 * needed, copy the caller's variables into a mutable map and pass it to eval, which dispatches on
 * the node's class and recurses with that same map. Calls, indexing and trailing lambdas go
 * through call into the FunctionRegistry, and property reads go through navigate into the
 * TypePropertiesRegistry; the constructor fills both registries. A `++` or `--` in one statement
 * is therefore seen by later statements, while a lambda body runs on its own copy of the map.
 */
package de.dalvorio.mqp.qep.eval

import de.dalvorio.mqp.qep.ast.base.Block
import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.ast.base.ResolvableValueNode
import de.dalvorio.mqp.qep.ast.expression.FunctionExpression
import de.dalvorio.mqp.qep.ast.expression.Identifier
import de.dalvorio.mqp.qep.ast.expression.IndexingExpression
import de.dalvorio.mqp.qep.ast.expression.LambdaBlock
import de.dalvorio.mqp.qep.ast.expression.MultiplicationExpression
import de.dalvorio.mqp.qep.ast.expression.NavigationExpression
import de.dalvorio.mqp.qep.ast.expression.ParenthesizedExpression
import de.dalvorio.mqp.qep.ast.expression.PostfixUnaryExpression
import de.dalvorio.mqp.qep.ast.expression.PrefixUnaryExpression
import de.dalvorio.mqp.qep.ast.expression.StringNestedExpression
import de.dalvorio.mqp.qep.ast.expression.TrailingLambdaFunctionExpression
import de.dalvorio.mqp.qep.ast.expression.WhenEntry
import de.dalvorio.mqp.qep.ast.expression.WhenExpression
import de.dalvorio.mqp.qep.ast.literal.CollectionLiteral
import de.dalvorio.mqp.qep.ast.literal.Literal
import de.dalvorio.mqp.qep.ast.literal.StringLine
import de.dalvorio.mqp.qep.ast.literal.StringLiteral
import de.dalvorio.mqp.qep.ast.operator.MultiplicativeOperator
import de.dalvorio.mqp.qep.ast.operator.UnaryPostfixOperator
import de.dalvorio.mqp.qep.ast.operator.UnaryPrefixOperator
import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.TrailingLambda
import de.dalvorio.mqp.qep.eval.function.audit.AuditFunctions
import de.dalvorio.mqp.qep.eval.function.collection.CollectionFunctions
import de.dalvorio.mqp.qep.eval.function.collection.ListFunctions
import de.dalvorio.mqp.qep.eval.function.collection.MapFunctions
import de.dalvorio.mqp.qep.eval.function.date.DateTimeFunctions
import de.dalvorio.mqp.qep.eval.function.globalvars.GlobalVarFunctions
import de.dalvorio.mqp.qep.eval.function.localization.LocalizationFunctions
import de.dalvorio.mqp.qep.eval.function.num.NumberFunctions
import de.dalvorio.mqp.qep.eval.function.platform.PlatformFunctionsProvider
import de.dalvorio.mqp.qep.eval.function.results.ResultsFunctions
import de.dalvorio.mqp.qep.eval.function.std.StdLib
import de.dalvorio.mqp.qep.eval.function.string.StringFunctions
import de.dalvorio.mqp.qep.eval.function.support.arithmetic
import de.dalvorio.mqp.qep.eval.function.support.plus
import de.dalvorio.mqp.qep.eval.function.task.TaskFunctions
import de.dalvorio.mqp.qep.eval.lambda.IterableLambdas
import de.dalvorio.mqp.qep.eval.lambda.MapLambdas
import de.dalvorio.mqp.qep.eval.lambda.StdLambdas
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry
import de.dalvorio.mqp.qep.parse.QepParser

/**
 * Evaluates qep expressions with every registered function; [platformFunctionsProvider] answers
 * what the survey platform knows.
 */
class QepEvaluator(platformFunctionsProvider: PlatformFunctionsProvider) {
    private val functions = FunctionRegistry(platformFunctionsProvider)
    private val properties = TypePropertiesRegistry()

    /**
     * Every group registers functions and most also register type properties; ListFunctions and
     * the three lambda groups get only the function registry.
     */
    init {
        StdLib.register(functions, properties)
        CollectionFunctions.register(functions, properties)
        ListFunctions.register(functions)
        MapFunctions.register(functions, properties)
        StringFunctions.register(functions, properties)
        NumberFunctions.register(functions, properties)
        DateTimeFunctions.register(functions, properties)
        AuditFunctions.register(functions, properties)
        ResultsFunctions.register(functions, properties)
        TaskFunctions.register(functions, properties)
        GlobalVarFunctions.register(functions, properties)
        LocalizationFunctions.register(functions, properties)
        IterableLambdas.register(functions)
        MapLambdas.register(functions)
        StdLambdas.register(functions)
    }

    /** Parses and evaluates [source] with the variables [ctx]. */
    fun evaluate(source: String, ctx: Map<String, Any?> = mapOf()): Any? =
        evaluate(QepParser.parse(source), ctx)

    /** Evaluates [node] with the variables [ctx]; `++` and `--` change a copy of them. */
    fun evaluate(node: QepNode, ctx: Map<String, Any?> = mapOf()): Any? =
        eval(node, ctx.toMutableMap())

    /**
     * Recurses with the same vars map. A Block keeps only its last statement's value, so an empty
     * block yields null; `a[i]` runs as a plain call of get, so a null target throws; a node class
     * not listed here throws.
     */
    private fun eval(node: QepNode, vars: MutableMap<String, Any?>): Any? = when (node) {
        is Block -> node.statements.fold(null as Any?) { _, statement -> eval(statement, vars) }
        is Literal -> node.literalValue.value
        is StringLine -> node.parts.joinToString("") {
            // Text parts are used as they are; every other part is evaluated and turned into text,
            // with null giving "null".
            if (it is StringLiteral) it.payload else eval(it, vars).toString()
        }
        is StringNestedExpression -> eval(node.expression, vars)
        is ParenthesizedExpression -> eval(node.expression, vars)
        is CollectionLiteral -> node.elements.mapTo(mutableListOf()) { eval(it, vars) }
        is ResolvableValueNode -> node.value
        is Identifier -> identifier(node.name, vars)
        is FunctionExpression -> call(node.name, node.target, node.safeCall, node.value, null, vars)
        is TrailingLambdaFunctionExpression ->
            call(node.name, node.target, node.safeCall, node.mutableArguments, node.lambdaBlock, vars)
        is NavigationExpression -> navigate(node, vars)
        is IndexingExpression -> call("get", node.target, false, listOf(node.indexExpression), null, vars)
        is PrefixUnaryExpression -> prefix(node, vars)
        is PostfixUnaryExpression -> when (node.postfix) {
            // `x!!` yields the value of x unchanged, or throws a NullPointerException that names
            // x.
            UnaryPostfixOperator.NOT_NULL -> eval(node.identifier, vars)
                ?: throw NullPointerException("${node.identifier.name} is null")
            // Postfix forms return the value before the change: with x = 5, `x++` yields 5 and
            // leaves x at 6.
            UnaryPostfixOperator.INCREMENT -> step(node.identifier, 1, vars)
            UnaryPostfixOperator.DECREMENT -> step(node.identifier, -1, vars)
        }
        is MultiplicationExpression -> multiply(node, vars)
        is WhenExpression -> choose(node, vars)
        else -> throw IllegalArgumentException("Cannot evaluate ${node::class.simpleName}")
    }

    /**
     * A variable wins over a registered identifier of the same name, and a variable holding null
     * yields null rather than falling through. A name known to neither throws, and so does a
     * registered identifier whose value is null.
     */
    private fun identifier(name: String, vars: Map<String, Any?>): Any? =
        if (name in vars) vars[name]
        else functions.identifiers[name] ?: throw RuntimeException("Unknown identifier $name")

    /**
     * Evaluates the target, then the arguments from left to right, then wraps the lambda, and
     * hands all of it to the registry together with the current variables.
     */
    private fun call(
        name: String,
        targetNode: QepNode?,
        safeCall: Boolean,
        argumentNodes: List<QepNode>,
        lambdaBlock: LambdaBlock?,
        vars: MutableMap<String, Any?>
    ): Any? {
        val target = targetNode?.let {
            // A null target ends a `?.` call with null before any argument is evaluated; a plain
            // `.` call on null throws instead.
            eval(it, vars) ?: if (safeCall) return null else throw NullPointerException("Cannot call $name(...) on null")
        }
        val arguments = argumentNodes.map { eval(it, vars) }
        val trailingLambda = lambdaBlock?.let { block ->
            val lambda = if (block.variables.isEmpty()) block.copy(variables = listOf("it")) else block
            // The lambda keeps this live map, so it sees the variables as they are when it runs;
            // changes made inside its body go to a copy.
            TrailingLambda(lambda, vars, ::eval)
        }
        return functions.invoke(vars, target, name, arguments, trailingLambda)
    }

    /**
     * Reads the property named by the identifier from the evaluated target; a null target yields
     * null after `?.` and throws after `.`.
     */
    private fun navigate(node: NavigationExpression, vars: MutableMap<String, Any?>): Any? {
        val name = node.identifier.name
        val target = eval(node.target, vars)
            ?: if (node.safeNavigation) return null else throw NullPointerException("Cannot read $name of null")
        if (!properties.hasProperty(target, name)) {
            throw RuntimeException("Unknown property $name of ${target::class.simpleName}")
        }
        return properties.get(target, name)
    }

    /**
     * `!` needs a Boolean and `-` or `+` a Number; `++` and `--` need a variable and return its
     * new value.
     */
    private fun prefix(node: PrefixUnaryExpression, vars: MutableMap<String, Any?>): Any? = when (node.prefix) {
        UnaryPrefixOperator.NOT -> eval(node.expression, vars).let {
            require(it is Boolean) { "Expecting a Boolean, but got $it" }
            !it
        }
        // Negates by multiplying with the Int -1 through arithmetic, so the operand's type is
        // kept: -(2L) is -2L and -(2.5) is -2.5.
        UnaryPrefixOperator.MINUS ->
            arithmetic(number(node.expression, vars), -1, Int::times, Long::times, Float::times, Double::times)
        UnaryPrefixOperator.PLUS -> number(node.expression, vars)
        // Prefix forms return the value after the change: with x = 5, `++x` yields 6 and leaves x
        // at 6.
        UnaryPrefixOperator.INCREMENT -> variable(node).let { step(it, 1, vars); vars[it.name] }
        UnaryPrefixOperator.DECREMENT -> variable(node).let { step(it, -1, vars); vars[it.name] }
    }

    /**
     * Only a bare name can be stepped, so `++(x)` fails here because its operand is a
     * ParenthesizedExpression.
     */
    private fun variable(node: PrefixUnaryExpression): Identifier =
        node.expression as? Identifier
            ?: throw IllegalArgumentException("${node.prefix.sign} needs a variable, but got ${node.expression::class.simpleName}")

    /** Stores the variable's value plus [by] and returns the old value. */
    private fun step(identifier: Identifier, by: Int, vars: MutableMap<String, Any?>): Number {
        // The name must already be a variable; a registered identifier or an unknown name cannot
        // be stepped.
        require(identifier.name in vars) { "Unknown variable ${identifier.name}" }
        val old = number(identifier, vars)
        // The sum keeps the wider type: the Long 5L becomes 6L, the Double 1.5 becomes 2.5, and an
        // Int stays an Int.
        vars[identifier.name] = old + by
        return old
    }

    private fun number(node: QepNode, vars: MutableMap<String, Any?>): Number =
        eval(node, vars).let {
            require(it is Number) { "Expecting a Number, but got $it" }
            it
        }

    /** The parts are factor, operator, factor, …; they are applied left to right. */
    private fun multiply(node: MultiplicationExpression, vars: MutableMap<String, Any?>): Number =
        node.parts.drop(1).chunked(2).fold(number(node.parts.first(), vars)) { left, (operator, factor) ->
            val right = number(factor, vars)
            // Any sign other than `*` and `/` is taken as `%`. Each step widens as plus does, so
            // `7 / 2 * 3` gives 3 and then 9 with Ints, while `7 / 2.0` gives 3.5. An Int or Long
            // division by zero throws ArithmeticException.
            when ((operator as MultiplicativeOperator).sign) {
                "*" -> arithmetic(left, right, Int::times, Long::times, Float::times, Double::times)
                "/" -> arithmetic(left, right, Int::div, Long::div, Float::div, Double::div)
                else -> arithmetic(left, right, Int::rem, Long::rem, Float::rem, Double::rem)
            }
        }

    /**
     * Tries the entries in order and returns the block of the first whose condition is true; later
     * conditions are not evaluated. Without a match it runs the else entry, or yields null when
     * there is none.
     */
    private fun choose(node: WhenExpression, vars: MutableMap<String, Any?>): Any? {
        node.entries.forEach { entry ->
            entry as WhenEntry
            // Every condition that is tried must be a Boolean; a non-Boolean throws even when a
            // later entry would have matched.
            val condition = eval(entry.condition, vars)
            require(condition is Boolean) { "Expecting a Boolean condition, but got $condition" }
            if (condition) return eval(entry.block, vars)
        }
        return (node.defaultEntry as WhenEntry?)?.let { eval(it.block, vars) }
    }
}
