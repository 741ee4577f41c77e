package de.dalvorio.mqp.qep.ast.support

/** The value of a literal. */
data class TypedValue<T>(val value: T)
