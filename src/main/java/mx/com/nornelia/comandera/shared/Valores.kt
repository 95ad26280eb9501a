package mx.com.nornelia.comandera.shared

/*
 * Lecturas tolerantes de valores que llegan como JSON: rows of the SQL layer carry strings or
 * null (DECIMAL as text such as "12.5000"), forms carry strings and booleans, platform answers
 * carry numbers. The extension forms used by Repositorio are in ValoresMapa.kt.
 */

private val NUMERO = Regex("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?")

/** null is "", a Map or List is its JSON, anything else its toString(). */
fun text(map: Map<String, Any?>, key: String): String = when (val v = map[key]) {
    null -> ""
    is String -> v
    is Map<*, *>, is Iterable<*>, is Array<*> -> Json.stringify(v)
    else -> v.toString()
}

/**
 * Numbers and numeric text truncate toward zero ("12.7" is 12), true is 1 and false 0. Missing,
 * blank, non-numeric or out-of-range values give fallback.
 */
fun int(map: Map<String, Any?>, key: String, fallback: Int = 0): Int =
    entero(map[key])?.takeIf { it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt() ?: fallback

/** Like [int], with 0 as the fallback. */
fun long(map: Map<String, Any?>, key: String): Long = entero(map[key]) ?: 0L

/** true, "true" (any case), and non-zero numbers or numeric text such as "1" or "1.0000" are true. */
fun bool(map: Map<String, Any?>, key: String): Boolean = when (val v = map[key]) {
    is Boolean -> v
    is Number -> v.toDouble().let { it != 0.0 && !it.isNaN() }
    is String -> v.trim().let { s ->
        s.equals("true", ignoreCase = true) || (NUMERO.matches(s) && s.toDouble() != 0.0)
    }
    else -> false
}

/** A JSON array of objects as a list of maps; anything that is not an object is left out. */
fun rows(value: Any?): List<Map<String, Any?>> {
    val lista = when (value) {
        is Iterable<*> -> value.toList()
        is Array<*> -> value.toList()
        else -> return emptyList()
    }
    return lista.filterIsInstance<Map<*, *>>().map { fila ->
        if (fila.keys.all { it is String }) {
            @Suppress("UNCHECKED_CAST")
            fila as Map<String, Any?>
        } else fila.entries.associate { it.key.toString() to it.value }
    }
}

/** The whole part of a number, numeric text or boolean; null when there is none. */
private fun entero(v: Any?): Long? = when (v) {
    null -> null
    is Boolean -> if (v) 1L else 0L
    is Long -> v
    is Int -> v.toLong()
    is Short -> v.toLong()
    is Byte -> v.toLong()
    is Number -> desdeDouble(v.toDouble())
    is String -> v.trim().let { s ->
        when {
            !NUMERO.matches(s) -> null
            // Plain decimals keep every digit of the whole part, without going through Double.
            s.none { it == 'e' || it == 'E' } -> s.substringBefore('.').let { entera ->
                when (entera) {
                    "", "+", "-" -> 0L
                    else -> entera.toLongOrNull()
                }
            }
            else -> desdeDouble(s.toDouble())
        }
    }
    else -> null
}

private fun desdeDouble(d: Double): Long? =
    if (d.isNaN() || d >= Long.MAX_VALUE.toDouble() || d < Long.MIN_VALUE.toDouble()) null else d.toLong()
