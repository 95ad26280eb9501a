/*
 * Parses JSON text into Kotlin maps, lists, strings, numbers, booleans and null, and writes such
 * values back as JSON text. parse drives a Lector, a recursive-descent cursor that throws
 * IllegalArgumentException with the position of the first error, and obj narrows the result to an
 * object. stringify walks values recursively and escapes strings, including U+2028 and U+2029.
 */
package mx.com.nornelia.comandera.shared

/**
 * Minimal JSON reader and writer in plain Kotlin. Objects are read as LinkedHashMap (keys keep
 * their order), arrays as List, integral numbers as Long (Double when they do not fit) and
 * numbers with a fraction or exponent as Double.
 */
object Json {

    fun parse(text: String): Any? {
        val lector = Lector(text)
        lector.espacios()
        val valor = lector.valor()
        lector.espacios()
        // Trailing text is rejected, so "1 2" fails instead of returning 1.
        if (!lector.fin()) lector.falla("contenido extra")
        return valor
    }

    /** Blank text is an empty map; any other value than an object throws. */
    fun obj(text: String): Map<String, Any?> {
        if (text.isBlank()) return emptyMap()
        val valor = parse(text)
        // Arrays and scalars, such as "[1]", are rejected here.
        require(valor is Map<*, *>) { "Se esperaba un objeto JSON" }
        @Suppress("UNCHECKED_CAST")
        return valor as Map<String, Any?>
    }

    /**
     * Maps, lists, arrays, strings, numbers, booleans and null become their JSON; anything else is
     * written as the string of its toString(). Non-finite numbers are written as null.
     */
    fun stringify(value: Any?): String = StringBuilder().also { escribir(it, value) }.toString()

    private fun escribir(sb: StringBuilder, value: Any?) {
        when (value) {
            null -> sb.append("null")
            is String -> cadena(sb, value)
            is Boolean -> sb.append(value)
            is Double -> sb.append(if (value.isFinite()) value.toString() else "null")
            is Float -> sb.append(if (value.isFinite()) value.toString() else "null")
            is Number -> sb.append(value.toString())
            is Map<*, *> -> {
                sb.append('{')
                var primero = true
                // Keys are written through toString, so a map key of 1 is written as "1".
                for ((k, v) in value) {
                    if (!primero) sb.append(',')
                    primero = false
                    cadena(sb, k.toString())
                    sb.append(':')
                    escribir(sb, v)
                }
                sb.append('}')
            }
            is Iterable<*> -> lista(sb, value)
            is Array<*> -> lista(sb, value.asIterable())
            else -> cadena(sb, value.toString())
        }
    }

    /**
     * Writes list elements in iteration order, separated by commas.
     */
    private fun lista(sb: StringBuilder, valores: Iterable<*>) {
        sb.append('[')
        var primero = true
        for (v in valores) {
            if (!primero) sb.append(',')
            primero = false
            escribir(sb, v)
        }
        sb.append(']')
    }

    private fun cadena(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029') {
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else sb.append(c)
            }
        }
        sb.append('"')
    }

    private class Lector(private val s: String) {
        /**
         * Holds the index of the next unread character; each reader method leaves it just past
         * what it consumed.
         */
        private var i = 0

        fun fin() = i >= s.length

        /**
         * Returning Nothing lets calls sit inside expressions and tells the compiler that parsing
         * stops there.
         */
        fun falla(motivo: String): Nothing = throw IllegalArgumentException("JSON inválido en la posición $i: $motivo")

        fun espacios() {
            // Only the four JSON whitespace characters are skipped, so any other Unicode space is
            // an error.
            while (i < s.length && (s[i] == ' ' || s[i] == '\n' || s[i] == '\r' || s[i] == '\t')) i++
        }

        fun valor(): Any? {
            if (fin()) falla("fin inesperado")
            // The first character picks the value kind, and palabra then checks the whole literal,
            // so "tru" fails.
            return when (val c = s[i]) {
                '{' -> objeto()
                '[' -> arreglo()
                '"' -> cadena()
                't' -> palabra("true", true)
                'f' -> palabra("false", false)
                'n' -> palabra("null", null)
                else -> if (c == '-' || c in '0'..'9') numero() else falla("carácter '$c'")
            }
        }

        private fun palabra(p: String, valor: Any?): Any? {
            if (!s.startsWith(p, i)) falla("se esperaba $p")
            i += p.length
            return valor
        }

        private fun objeto(): Map<String, Any?> {
            val mapa = LinkedHashMap<String, Any?>()
            i++
            espacios()
            // The empty object is handled before the loop, which always needs a key after '{' or
            // ','. As a result, {"a":1,} fails.
            if (!fin() && s[i] == '}') { i++; return mapa }
            while (true) {
                espacios()
                if (fin() || s[i] != '"') falla("se esperaba una clave")
                val clave = cadena()
                espacios()
                if (fin() || s[i] != ':') falla("se esperaba ':'")
                i++
                espacios()
                // A repeated key keeps its last value, in the position where it first appeared.
                mapa[clave] = valor()
                espacios()
                if (fin()) falla("objeto sin cerrar")
                // The post-increment consumes the separator; on a wrong character, i steps back so
                // the error position points at that character.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return mapa
                    else -> { i--; falla("se esperaba ',' o '}'") }
                }
            }
        }

        private fun arreglo(): List<Any?> {
            val lista = ArrayList<Any?>()
            i++
            espacios()
            // "[]" returns at once, while "[1,]" fails because valor() meets ']'.
            if (!fin() && s[i] == ']') { i++; return lista }
            while (true) {
                espacios()
                lista.add(valor())
                espacios()
                if (fin()) falla("arreglo sin cerrar")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return lista
                    else -> { i--; falla("se esperaba ',' o ']'") }
                }
            }
        }

        private fun cadena(): String {
            val sb = StringBuilder()
            // Skips the opening quote; the loop returns just past the closing quote.
            i++
            while (true) {
                if (fin()) falla("texto sin cerrar")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (fin()) falla("escape incompleto")
                        when (val e = s[i++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            // A surrogate pair arrives as two \u escapes, appended one after the other.
                            'u' -> {
                                if (i + 4 > s.length) falla("escape \\u incompleto")
                                val hex = s.substring(i, i + 4)
                                if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) falla("escape \\u inválido")
                                sb.append(hex.toInt(16).toChar())
                                i += 4
                            }
                            else -> falla("escape \\$e")
                        }
                    }
                    // Raw characters below U+0020 must be escaped, and i steps back so the error
                    // reports their position.
                    c < ' ' -> { i--; falla("carácter de control en texto") }
                    else -> sb.append(c)
                }
            }
        }

        private fun numero(): Any {
            val inicio = i
            if (s[i] == '-') i++
            val enteros = digitos()
            // At least one integer digit is required, with no leading zero before further digits.
            // So "0" and "-0.5" pass, while "01" and "-" fail.
            if (enteros == 0 || (enteros > 1 && s[i - enteros] == '0')) falla("número inválido")
            var decimal = false
            if (i < s.length && s[i] == '.') {
                i++
                decimal = true
                if (digitos() == 0) falla("número inválido")
            }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i++
                decimal = true
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                if (digitos() == 0) falla("número inválido")
            }
            val texto = s.substring(inicio, i)
            // Integers too large for Long fall back to Double, so 9223372036854775808 becomes
            // 9.223372036854776E18. A fraction or exponent always gives a Double, so 1e2 becomes
            // 100.0.
            return (if (decimal) null else texto.toLongOrNull()) ?: texto.toDouble()
        }

        private fun digitos(): Int {
            val inicio = i
            while (i < s.length && s[i] in '0'..'9') i++
            return i - inicio
        }
    }
}
