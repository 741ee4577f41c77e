package de.dalvorio.mqp.qep.eval.function.support

/** Adds keeping the widest type of the two: Int + Int is Int, a Long, Float or Double widens to it. */
operator fun Number.plus(other: Number): Number =
    arithmetic(this, other, Int::plus, Long::plus, Float::plus, Double::plus)

/** Applies the operation for the widest type of [a] and [b], as [plus] does. */
fun arithmetic(
    a: Number,
    b: Number,
    ints: (Int, Int) -> Int,
    longs: (Long, Long) -> Long,
    floats: (Float, Float) -> Float,
    doubles: (Double, Double) -> Double
): Number = when {
    a is Double || b is Double -> doubles(a.toDouble(), b.toDouble())
    a is Float || b is Float -> floats(a.toFloat(), b.toFloat())
    a is Long || b is Long -> longs(a.toLong(), b.toLong())
    else -> ints(a.toInt(), b.toInt())
}
