/*
 * Keeps exact amounts as a Long count of ten-thousandths, so 1.5 is stored as 15000. Addition,
 * multiplication and division check for Long overflow with require and throw
 * IllegalArgumentException instead of wrapping. Multiplication, division and parse round half up
 * on the magnitude and then reapply the sign. parse turns text into units, while sql and money
 * turn units back into text with four and two decimals.
 */
package mx.com.nornelia.comandera.shared

import kotlin.math.abs

/** Cantidad exacta en unidades de 1/10000. */
data class Decimal(val units: Long) : Comparable<Decimal> {
    override fun compareTo(other: Decimal): Int = units.compareTo(other.units)
    operator fun plus(other: Decimal): Decimal {
        val sum = units + other.units
        // Overflow is the only case where the sum's sign differs from both operands' signs, so the
        // sum is rejected just then.
        require(sum xor units >= 0 || sum xor other.units >= 0) { "Importe fuera de rango" }
        return Decimal(sum)
    }

    operator fun minus(other: Decimal): Decimal = this + Decimal(-other.units)

    /**
     * Returns the ratio in units, so 1 / 3 (10000 / 30000) yields 3333 with a remainder of 10000,
     * which is below the midpoint of 15000.
     */
    operator fun div(other: Decimal): Decimal {
        require(other.units != 0L) { "No se puede dividir entre cero" }
        val n = units
        val d = other.units
        require(n != Long.MIN_VALUE && d != Long.MIN_VALUE)
        val an = abs(n)
        val ad = abs(d)
        val whole = an / ad
        val rest = an % ad
        require(whole < Long.MAX_VALUE / 10_000L && rest <= Long.MAX_VALUE / 10_000L) { "Importe fuera de rango" }
        val scaledRest = rest * 10_000L
        val fraction = scaledRest / ad
        val remainder = scaledRest % ad
        // This is ad/2 rounded up, so a remainder at exactly half rounds away from zero.
        val midpoint = ad / 2 + ad % 2
        val roundedUnsigned = whole * 10_000L + fraction + if (remainder >= midpoint) 1 else 0
        return Decimal(if ((n < 0) xor (d < 0)) -roundedUnsigned else roundedUnsigned)
    }

    operator fun times(other: Decimal): Decimal {
        require(units != Long.MIN_VALUE && other.units != Long.MIN_VALUE)
        val an = abs(units)
        val ad = abs(other.units)
        require(ad == 0L || an <= Long.MAX_VALUE / ad) { "Importe fuera de rango" }
        val product = an * ad
        // The raw product has eight decimals. For example, 0.0001 × 0.5 gives 5000, which rounds
        // up to 1.
        val rounded = product / 10_000L + if (product % 10_000L >= 5_000L) 1 else 0
        return Decimal(if ((units < 0) xor (other.units < 0)) -rounded else rounded)
    }

    /**
     * Produces four fixed decimals, so -12345 becomes "-1.2345".
     */
    fun sql(): String = "${abs(units) / 10_000}.${(abs(units) % 10_000).toString().padStart(4, '0')}"
        .let { if (units < 0) "-$it" else it }

    fun money(): String {
        // Rounds the units half up to whole cents, so 12345 gives 123 and prints "$1.23". A
        // negative amount prints "-$1.23".
        val cents = abs(units) / 100 + if (abs(units) % 100 >= 50) 1 else 0
        val body = "${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
        return if (units < 0) "-$$body" else "$$body"
    }

    companion object {
        val ZERO = Decimal(0L)

        fun parse(text: String): Decimal {
            val v = text.trim()
            require(Regex("[+-]?[0-9]+(\\.[0-9]+)?").matches(v)) { "Cantidad inválida: $text" }
            val sign = if (v.startsWith("-")) -1L else 1L
            val clean = v.removePrefix("-").removePrefix("+")
            val parts = clean.split('.')
            // Whole parts that do not fit in a Long make toLongOrNull return null, and
            // checkNotNull then throws IllegalStateException.
            val whole = checkNotNull(parts[0].toLongOrNull()) { "Cantidad fuera de rango" }
            require(whole < Long.MAX_VALUE / 10_000L)
            // Only four fraction digits are kept, and only the fifth digit decides rounding, so
            // "1.23456" gives 2346. A carry from 9999 to 10000 adds into the whole part.
            val frac = (parts.getOrNull(1) ?: "").take(4).padEnd(4, '0').toLong()
            val nextDigit = (parts.getOrNull(1) ?: "").getOrNull(4)
            val rounded = frac + if (nextDigit != null && nextDigit >= '5') 1 else 0
            return Decimal(sign * (whole * 10_000L + rounded))
        }
    }
}
