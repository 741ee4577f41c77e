package de.dalvorio.mqp.qep.ast.base

/**
 * Marks a node whose equality depends on its content alone, not on its source positions.
 */
interface EquatableNode
