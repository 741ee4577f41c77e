package de.dalvorio.mqp.qep.eval.function.platform

/**
 * Thrown for a platform function that the provider does not implement.
 */
class MissingFunctionImplementationException(message: String) : RuntimeException(message)
