package mx.com.nornelia.comandera.shared

/**
 * SQL through the platform ops "query", "execute" and "catalogQuery". Each sends
 * {"sql": sql, "params": [args]}; the statements use %s placeholders, filled by the platform in
 * order.
 */
class Database(private val platform: Plataforma) {

    /** The rows as maps whose values are strings or null. */
    fun query(sql: String, vararg args: Any?): List<Map<String, Any?>> = rows(Json.parse(send("query", sql, args)))

    /** A map with "filas" (affected rows) and "insertID". */
    fun execute(sql: String, vararg args: Any?): Map<String, Any?> = Json.obj(send("execute", sql, args))

    /** Like [query], but the platform may answer from its catalogue cache. */
    fun catalogQuery(sql: String, vararg args: Any?): List<Map<String, Any?>> = rows(Json.parse(send("catalogQuery", sql, args)))

    private fun send(op: String, sql: String, args: Array<out Any?>): String =
        platform.call(op, Json.stringify(mapOf("sql" to sql, "params" to args.toList())))
}
