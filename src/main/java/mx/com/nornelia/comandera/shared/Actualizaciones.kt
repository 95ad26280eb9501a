package mx.com.nornelia.comandera.shared

object Actualizaciones {

    /**
     * Compares dotted versions part by part, numerically: negative when a is older than b, 0 when
     * equal, positive when newer. Missing parts count as 0 ("1.0" equals "1.0.0"), a leading "v"
     * and anything after a part's leading digits are ignored ("1.0.3-beta" is 1.0.3).
     */
    fun comparar(a: String, b: String): Int {
        val pa = partes(a)
        val pb = partes(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { "0" }
            val y = pb.getOrElse(i) { "0" }
            // Digit strings without leading zeros: the longer one is larger, equal lengths compare
            // as text. This never overflows.
            val c = if (x.length != y.length) x.length.compareTo(y.length) else x.compareTo(y)
            if (c != 0) return if (c < 0) -1 else 1
        }
        return 0
    }

    /** The published version JSON marks the update as mandatory ("obligatoria"). */
    fun obligatoria(datos: Map<String, Any?>): Boolean = bool(datos, "obligatoria")

    private fun partes(v: String): List<String> =
        v.trim().removePrefix("v").removePrefix("V").split('.').map { parte ->
            parte.trim().takeWhile { it in '0'..'9' }.trimStart('0').ifEmpty { "0" }
        }
}
