/*
 * Identifies a terminal by company, warehouse, register and series, each defaulting to 1.
 */
package mx.com.nornelia.comandera.shared

data class Terminal(
    val empresa: Int = 1,
    val bodega: Int = 1,
    val caja: Int = 1,
    val serie: Int = 1,
) {
    /**
     * Uses the field names as keys.
     */
    fun json(): Map<String, Int> = mapOf(
        "empresa" to empresa,
        "bodega" to bodega,
        "caja" to caja,
        "serie" to serie,
    )
}
