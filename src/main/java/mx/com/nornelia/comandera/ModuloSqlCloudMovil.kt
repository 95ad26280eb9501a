/*
 * Runs SQL through a remote HTTP endpoint: each call posts the connection, the operation type, the
 * SQL and its parameters, and then checks the reply's status.
 */
package mx.com.nornelia.comandera

import org.json.JSONObject

class ModuloSqlCloudMovil(private val cfg: ConexionMovil, private val http: HttpJson) {
    private fun enviar(tipo: String, sql: String, p: List<Any?>): JSONObject {
        val r = http.post("https://chat.example/api/sql_cloud.php", ContratoCloud.payload(cfg, tipo, sql, p), 180_000)
        // A missing status reads as "" and fails too; only "success", in any case, passes.
        if (!r.optString("status").equals("success", true)) throw SqlMovilException("La API no pudo completar la consulta. Revisa la conexión y los permisos de la base.")
        return r
    }
    fun consultar(sql: String, p: List<Any?>): List<Map<String, Any?>> = enviar("CONSULTAR", sql, p).filas()
    /**
     * Missing counters in the reply default to 0.
     */
    fun ejecutar(sql: String, p: List<Any?>): ResultadoEjecucionMovil = enviar("EJECUTAR", sql, p).let { ResultadoEjecucionMovil(it.optInt("affected_rows"), it.optLong("insert_id")) }
}
