package mx.com.nornelia.comandera.shared

object Imagenes {

    /**
     * "" for blank text; an https or data URI as it is; Base64 image data (as TO_BASE64 gives it,
     * with line breaks) as a data URI whose type comes from the first bytes. Unknown image types
     * and text that is not Base64 give "".
     */
    fun uri(value: String): String {
        val v = value.trim()
        if (v.isEmpty()) return ""
        if (v.startsWith("https://") || v.startsWith("data:")) return v
        val datos = v.filterNot { it.isWhitespace() }
        val bytes = runCatching { Base64Codec.decode(datos) }.getOrNull() ?: return ""
        val tipo = tipo(bytes) ?: return ""
        return "data:$tipo;base64,$datos"
    }

    private fun tipo(b: ByteArray): String? {
        fun es(desde: Int, vararg firma: Int) =
            b.size >= desde + firma.size && firma.indices.all { (b[desde + it].toInt() and 255) == firma[it] }
        fun ascii(desde: Int, texto: String) = es(desde, *texto.map { it.code }.toIntArray())
        return when {
            es(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
            es(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
            ascii(0, "GIF87a") || ascii(0, "GIF89a") -> "image/gif"
            ascii(0, "RIFF") && ascii(8, "WEBP") -> "image/webp"
            ascii(0, "BM") && b.size >= 26 -> "image/bmp"
            else -> null
        }
    }

    // First matching word of the name wins, so "Sopa de pollo" is a soup.
    private val EMOJIS = listOf(
        "🌮" to "taco tacos burrito quesadilla gringa gringas",
        "🍕" to "pizza",
        "🍔" to "hamburguesa burger",
        "🌭" to "hotdog jocho salchicha",
        "☕" to "cafe capuchino cappuccino latte espresso americano",
        "🍵" to "te",
        "🍺" to "cerveza chela michelada",
        "🍷" to "vino",
        "🥤" to "refresco soda limonada naranjada",
        "🧃" to "jugo",
        "💧" to "agua",
        "🍗" to "pollo alitas alas pechuga",
        "🥩" to "carne arrachera bistec res costilla",
        "🥗" to "ensalada",
        "🍲" to "sopa caldo pozole consome crema",
        "🍰" to "pastel tarta pay",
        "🍨" to "helado nieve",
        "🍮" to "postre flan",
        "🐟" to "pescado mojarra tilapia",
        "🦐" to "camaron",
        "🥪" to "torta sandwich",
        "🍟" to "papas papa",
        "🍚" to "arroz",
        "🍳" to "huevo huevos",
        "🍞" to "pan",
    ).flatMap { (emoji, palabras) -> palabras.split(' ').map { it to emoji } }.toMap()

    /** A food emoji for the first known word of the name (accents and case ignored); 🍽 otherwise. */
    fun emoji(nombre: String): String {
        val palabras = sinAcentos(nombre.lowercase()).split(Regex("[^a-z]+")).filter { it.isNotEmpty() }
        for (p in palabras) {
            // Plurals count too: "tacos", "camarones", "panes".
            val e = EMOJIS[p] ?: EMOJIS[p.removeSuffix("s")] ?: if (p.endsWith("es")) EMOJIS[p.dropLast(2)] else null
            if (e != null) return e
        }
        return "🍽"
    }

    private fun sinAcentos(s: String) = s.map {
        when (it) {
            'á', 'à', 'ä', 'â', 'ã' -> 'a'
            'é', 'è', 'ë', 'ê' -> 'e'
            'í', 'ì', 'ï', 'î' -> 'i'
            'ó', 'ò', 'ö', 'ô', 'õ' -> 'o'
            'ú', 'ù', 'ü', 'û' -> 'u'
            'ñ' -> 'n'
            'ç' -> 'c'
            else -> it
        }
    }.joinToString("")
}
