/*
 * Encodes and decodes standard Base64 in plain Kotlin. Encoding walks the input three bytes at a
 * time. Decoding looks each character up in a 128-entry table and gathers 6-bit groups into bytes.
 */
package mx.com.nornelia.comandera.shared

/** Standard Base64 (RFC 4648 alphabet, '=' padding). */
object Base64Codec {
    private const val ALFABETO = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /**
     * Characters outside the alphabet, including '=', map to -1, which decode rejects.
     */
    private val VALORES = IntArray(128) { -1 }.also { v -> ALFABETO.forEachIndexed { i, c -> v[c.code] = i } }

    fun encode(data: ByteArray): String {
        // This is the exact output length, since every started group of three bytes gives four
        // characters; for example, 4 bytes give 8.
        val sb = StringBuilder((data.size + 2) / 3 * 4)
        var i = 0
        while (i < data.size) {
            val b0 = data[i].toInt() and 255
            val b1 = if (i + 1 < data.size) data[i + 1].toInt() and 255 else 0
            val b2 = if (i + 2 < data.size) data[i + 2].toInt() and 255 else 0
            val n = (b0 shl 16) or (b1 shl 8) or b2
            sb.append(ALFABETO[n shr 18 and 63])
            sb.append(ALFABETO[n shr 12 and 63])
            // A final group of one byte ends with "==", and a group of two bytes ends with "=".
            sb.append(if (i + 1 < data.size) ALFABETO[n shr 6 and 63] else '=')
            sb.append(if (i + 2 < data.size) ALFABETO[n and 63] else '=')
            i += 3
        }
        return sb.toString()
    }

    /**
     * Whitespace is ignored and the final padding may be missing. Any other character outside
     * the alphabet, or padding before the end, throws IllegalArgumentException.
     */
    fun decode(text: String): ByteArray {
        val limpio = text.filterNot { it.isWhitespace() }
        val datos = limpio.trimEnd('=')
        // At most two '=' may be stripped. A length of 1 mod 4 cannot hold a whole byte, so "QQ"
        // decodes to 1 byte but "Q" fails.
        require(limpio.length - datos.length <= 2 && datos.length % 4 != 1) { "Base64 inválido" }
        // Every 4 characters give 3 bytes; 2 or 3 leftover characters give 1 or 2 bytes, and their
        // spare bits are dropped.
        val salida = ByteArray(datos.length * 3 / 4)
        var acumulado = 0
        var bits = 0
        var j = 0
        for (c in datos) {
            val v = if (c.code < 128) VALORES[c.code] else -1
            require(v >= 0) { "Base64 inválido: '$c'" }
            // The 14-bit mask is enough because at most 12 bits are ever pending at once.
            acumulado = ((acumulado shl 6) or v) and 0x3FFF
            bits += 6
            if (bits >= 8) {
                bits -= 8
                salida[j++] = (acumulado shr bits and 255).toByte()
            }
        }
        return salida
    }
}
