package de.dalvorio.mqp.qep.eval.function.std

/**
 * A scope such as `chapter/section`; [displayName] is its last part.
 */
data class Label(val fullScope: String) {
    val displayName: String get() = fullScope.substringAfterLast('/')
}
