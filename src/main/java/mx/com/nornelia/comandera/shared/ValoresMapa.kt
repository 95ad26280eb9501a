package mx.com.nornelia.comandera.shared

/*
 * Extension forms of the readers in Valores.kt (same rules). They live in their own file because
 * on the JVM each one has the same signature as the function it calls.
 */

fun Map<String, Any?>.text(key: String): String = text(this, key)

fun Map<String, Any?>.int(key: String, fallback: Int = 0): Int = int(this, key, fallback)

fun Map<String, Any?>.long(key: String): Long = long(this, key)

fun Map<String, Any?>.bool(key: String): Boolean = bool(this, key)
