/*
 * Value types passed between the mobile SQL layer and its callers. Results hold data plus an
 * optional SqlErrorMovil, with empty or zero defaults.
 */
package mx.com.nornelia.comandera

class SqlMovilException(message: String) : Exception(message)

data class SqlErrorMovil(val titulo: String, val descripcion: String, val transitorio: Boolean = false)

data class ResultadoConsultaMovil(val datos: List<Map<String, Any?>> = emptyList(), val error: SqlErrorMovil? = null)

data class ResultadoEjecucionMovil(val filas: Int = 0, val insertId: Long = 0L, val error: SqlErrorMovil? = null)

/** SQL con marcadores `?` y sus valores en orden. */
data class ConsultaPreparada(val sql: String, val parametros: List<Any?>)
