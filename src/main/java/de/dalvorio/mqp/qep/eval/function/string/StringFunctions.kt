/*
 * Exposes a fixed set of Kotlin String operations to the expression evaluator by registering each
 * under a name as an instance function on String. When one is called, its handler lambda reads
 * target and arguments from the scope the registry provides and forwards them to a private method.
 * Each method first rejects a non-String target with IllegalArgumentException, then checks the
 * argument list, and then delegates to the standard library function of the same name. These names
 * resolve on a String only after register has run against the registry in use.
 */
package de.dalvorio.mqp.qep.eval.function.string

import de.dalvorio.mqp.qep.eval.function.FunctionRegistry
import de.dalvorio.mqp.qep.eval.function.support.requireNullOrEmpty
import de.dalvorio.mqp.qep.eval.function.support.requireSingleString
import de.dalvorio.mqp.qep.eval.type.TypePropertiesRegistry

object StringFunctions {

  /**
   * Registers thirteen handlers. Each name maps to the private method of the same name, and target
   * and arguments are passed through unchanged.
   */
  fun register(functions: FunctionRegistry, properties: TypePropertiesRegistry) {
    functions.registerInstanceFunction(String::class, "contains") { contains(target, arguments) }
    functions.registerInstanceFunction(String::class, "endsWith") { endsWith(target, arguments) }
    functions.registerInstanceFunction(String::class, "startsWith") { startsWith(target, arguments) }
    functions.registerInstanceFunction(String::class, "substringAfterLast") { substringAfterLast(target, arguments) }
    functions.registerInstanceFunction(String::class, "substringBeforeLast") { substringBeforeLast(target, arguments) }
    functions.registerInstanceFunction(String::class, "trim") { trim(target, arguments) }
    functions.registerInstanceFunction(String::class, "trimIndent") { trimIndent(target, arguments) }
    functions.registerInstanceFunction(String::class, "toDouble") { toDouble(target, arguments) }
    functions.registerInstanceFunction(String::class, "toDoubleOrNull") { toDoubleOrNull(target, arguments) }
    functions.registerInstanceFunction(String::class, "toInt") { toInt(target, arguments) }
    functions.registerInstanceFunction(String::class, "toIntOrNull") { toIntOrNull(target, arguments) }
    functions.registerInstanceFunction(String::class, "toLong") { toLong(target, arguments) }
    functions.registerInstanceFunction(String::class, "toLongOrNull") { toLongOrNull(target, arguments) }
  }

  // The optional second argument is the ignoreCase flag.
  private fun contains(target: Any?, args: List<Any?>): Any? {
    // The target is checked before the arguments, so a bad target reports its own error even when
    // the argument list is also wrong.
    if (target !is String) throw IllegalArgumentException("target must be a string")
    return when (args.size) {
      // The !! throws NullPointerException rather than IllegalArgumentException when the single
      // argument is null.
      1 -> args.first()!!.let { first ->
        if (first !is String) throw IllegalArgumentException("Expecting a ${String::class}, but got $first")
        // The needle is paired with null so that both branches yield the same Pair shape for the
        // destructuring let below.
        Pair(first, null)
      }
      2 -> args.first()!!.let { first ->
        if (first !is String) throw IllegalArgumentException("Expecting a ${String::class}, but got $first")
        // The flag may be a Boolean or null. A null flag is carried through, and ignoreCase ==
        // true turns it into false, so contains on "Abc" with ["a", null] is case-sensitive and
        // yields false.
        args.last().let { last ->
          if (last !is Boolean?) throw IllegalArgumentException("Expecting a ${Boolean::class}, but got $last")
          Pair(first, last)
        }
      }
      // Reached only for an empty list. Any count above two, such as 3, falls to else.
      0 -> throw IllegalArgumentException("Arguments list is empty")
      else -> throw IllegalArgumentException("Expecting one or two arguments but got ${args.size}")
    }.let { (argument, ignoreCase) ->
      target.contains(argument, ignoreCase == true)
    }
  }

  /**
   * Takes the same arguments as contains. For example, "Report.PDF" with ["pdf", true] yields
   * true, while ["pdf"] alone yields false.
   */
  private fun endsWith(target: Any?, args: List<Any?>): Any? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    return when (args.size) {
      1 -> args.first()!!.let { first ->
        if (first !is String) throw IllegalArgumentException("Expecting a ${String::class}, but got $first")
        Pair(first, null)
      }
      2 -> args.first()!!.let { first ->
        if (first !is String) throw IllegalArgumentException("Expecting a ${String::class}, but got $first")
        args.last().let { last ->
          if (last !is Boolean?) throw IllegalArgumentException("Expecting a ${Boolean::class}, but got $last")
          Pair(first, last)
        }
      }
      0 -> throw IllegalArgumentException("Arguments list is empty")
      else -> throw IllegalArgumentException("Expecting one or two arguments but got ${args.size}")
    }.let { (argument, ignoreCase) ->
      target.endsWith(argument, ignoreCase == true)
    }
  }

  /**
   * Takes the same arguments as contains. For example, "Hello" with ["he"] yields false, and with
   * ["he", true] yields true.
   */
  private fun startsWith(target: Any?, args: List<Any?>): Any? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    return when (args.size) {
      1 -> args.first()!!.let { first ->
        if (first !is String) throw IllegalArgumentException("Expecting a ${String::class}, but got $first")
        Pair(first, null)
      }
      2 -> args.first()!!.let { first ->
        if (first !is String) throw IllegalArgumentException("Expecting a ${String::class}, but got $first")
        args.last().let { last ->
          if (last !is Boolean?) throw IllegalArgumentException("Expecting a ${Boolean::class}, but got $last")
          Pair(first, last)
        }
      }
      0 -> throw IllegalArgumentException("Arguments list is empty")
      else -> throw IllegalArgumentException("Expecting one or two arguments but got ${args.size}")
    }.let { (argument, ignoreCase) ->
      target.startsWith(argument, ignoreCase == true)
    }
  }

  /**
   * If the delimiter is absent, the standard library returns the whole target. For example,
   * "a.b.c" with "." gives "c", and with "/" gives "a.b.c".
   */
  private fun substringAfterLast(target: Any?, args: List<Any?>): Any? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    return target.substringAfterLast(args.requireSingleString())
  }

  /**
   * Splits at the last occurrence, so "a.b.c" with "." gives "a.b". A missing delimiter returns
   * the whole target.
   */
  private fun substringBeforeLast(target: Any?, args: List<Any?>): Any? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    return target.substringBeforeLast(args.requireSingleString())
  }

  private fun trim(target: Any?, args: List<Any?>): Any? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    args.requireNullOrEmpty()
    return target.trim()
  }

  /**
   * Drops a blank first and last line and removes the smallest common indent. For example, "\n
   * a\n    b\n" becomes "a\n  b".
   */
  private fun trimIndent(target: Any?, args: List<Any?>): Any? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    args.requireNullOrEmpty()
    return target.trimIndent()
  }

  private fun toDouble(target: Any?, args: List<Any?>): Double {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    args.requireNullOrEmpty()
    return target.toDouble()
  }

  private fun toDoubleOrNull(target: Any?, args: List<Any?>): Double? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    args.requireNullOrEmpty()
    return target.toDoubleOrNull()
  }

  /**
   * For example, "2147483648" overflows Int, so toInt throws and toIntOrNull returns null, while
   * toLong accepts it.
   */
  private fun toInt(target: Any?, args: List<Any?>): Int {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    args.requireNullOrEmpty()
    return target.toInt()
  }

  private fun toIntOrNull(target: Any?, args: List<Any?>): Int? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    args.requireNullOrEmpty()
    return target.toIntOrNull()
  }

  private fun toLong(target: Any?, args: List<Any?>): Long {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    args.requireNullOrEmpty()
    return target.toLong()
  }

  private fun toLongOrNull(target: Any?, args: List<Any?>): Long? {
    if (target !is String) throw IllegalArgumentException("target must be a string")
    args.requireNullOrEmpty()
    return target.toLongOrNull()
  }
}
