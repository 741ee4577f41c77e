/*
 * Converts Kotlin values into AST nodes so runtime data can re-enter the tree. Each created node
 * gets positions -1 and -1, collections and maps convert their contents recursively, and
 * unsupported types throw a RuntimeException.
 */
package de.dalvorio.mqp.qep.ast.support

import de.dalvorio.mqp.qep.ast.base.QepNode
import de.dalvorio.mqp.qep.ast.base.ResolvableValueNode
import de.dalvorio.mqp.qep.ast.expression.FunctionExpression
import de.dalvorio.mqp.qep.ast.expression.Identifier
import de.dalvorio.mqp.qep.ast.literal.BooleanLiteral
import de.dalvorio.mqp.qep.ast.literal.CollectionLiteral
import de.dalvorio.mqp.qep.ast.literal.DoubleLiteral
import de.dalvorio.mqp.qep.ast.literal.FloatLiteral
import de.dalvorio.mqp.qep.ast.literal.IntLiteral
import de.dalvorio.mqp.qep.ast.literal.LongLiteral
import de.dalvorio.mqp.qep.ast.literal.NullLiteral
import de.dalvorio.mqp.qep.ast.literal.StringLiteral
import de.dalvorio.mqp.qep.eval.function.audit.MultiAuditAccessor

import kotlin.time.Duration

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

fun Any?.toQepNode(): QepNode = when {
    this == null -> NullLiteral(-1, -1)
    this is QepNode -> this
    // Numeric and boolean literals keep toString() as their text, e.g. 1.5f becomes a FloatLiteral
    // with text 1.5.
    this is Int -> IntLiteral(-1, -1, toString(), this)
    this is Long -> LongLiteral(-1, -1, toString(), this)
    this is Float -> FloatLiteral(-1, -1, toString(), this)
    this is Double -> DoubleLiteral(-1, -1, toString(), this)
    this is Boolean -> BooleanLiteral(-1, -1, toString(), this)
    this is String -> StringLiteral(-1, -1, this)
    this is Collection<*> -> CollectionLiteral(-1, -1, this.toString(), this.map { it.toQepNode() })
    // Keys and values are flattened into alternating arguments, e.g. {"a"=1} gives mapOf("a", 1).
    this is Map<*, *> -> FunctionExpression(-1, -1, "mapOf", null, false,
        entries.flatMap { listOf(it.key.toQepNode(), it.value.toQepNode()) }
    )
    // Rebuilt as MultiAudit.ofKey with the accessor's key as sole argument.
    this is MultiAuditAccessor -> FunctionExpression(-1, -1, "ofKey", Identifier(-1, -1, "MultiAudit"), false, value = listOf(this.multiAuditKey.toQepNode()))
    // Date, time, duration and zone values have no literal form and are wrapped as-is.
    this is Instant
            || this is Duration
            || this is LocalDate
            || this is LocalTime
            || this is LocalDateTime
            || this is TimeZone
    -> ResolvableValueNode(-1, -1, this)
    else -> throw RuntimeException("Don't know how to convert ${this::class}} to QepNode")
}
