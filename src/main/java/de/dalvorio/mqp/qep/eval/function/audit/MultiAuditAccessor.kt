package de.dalvorio.mqp.qep.eval.function.audit

/**
 * The value of `MultiAudit.ofKey(key)`: the outputs read through it are those of that audit.
 */
data class MultiAuditAccessor(val multiAuditKey: String)
