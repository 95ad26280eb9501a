/*
 * Describes a database server connection, checks its fields and converts it to and from JSON.
 * Cloud connections are flagged as protected and summarized without host, port or database.
 */
package mx.com.nornelia.comandera

import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

data class ConexionMovil(
    val id: String = UUID.randomUUID().toString(), val tipo: String = "LOCAL", val grupo: Int = 0,
    val descripcion: String = "Servidor local", val host: String = "", val puerto: Int = 3306,
    val usuario: String = "root", val clave: String = "", val baseDatos: String = "nornelia",
    val zonaHoraria: String = "America/Mexico_City"
) {
    /**
     * An exception from the host check counts as not protected.
     */
    val protegida get() = tipo.equals("NUBE", true) || runCatching { RutaServidor.esNorneLiaCloud(host) }.getOrDefault(false)
    val resumen get() = if (protegida) "☁ $descripcion · Grupo $grupo" else "$descripcion · $host:$puerto · $baseDatos"
    /**
     * Throws IllegalArgumentException with a user-facing message on the first failed rule and
     * returns this when all pass.
     */
    fun validar() = apply {
        require(host.isNotBlank() && host.none { it.isWhitespace() || ";?#@".contains(it) }) { "Captura un servidor o IP válido." }
        require(puerto in 1..65535) { "El puerto debe estar entre 1 y 65535." }
        require(usuario.isNotBlank() && baseDatos.isNotBlank()) { "Captura el usuario y la base de datos." }
        require(!baseDatos.any { it in ";/?#" }) { "Nombre de base de datos inválido." }
        // Throws if the zone name is unknown.
        ZoneId.of(zonaHoraria)
    }
    fun json() = JSONObject().put("id", id).put("tipo", tipo).put("grupo", grupo)
        .put("descripcion", descripcion).put("host", host).put("puerto", puerto).put("usuario", usuario)
        .put("clave", clave).put("baseDatos", baseDatos).put("zonaHoraria", zonaHoraria)
    /**
     * Missing keys get the constructor's defaults, except a missing port, which becomes 3307 for
     * NUBE and 3306 otherwise; a missing id gets a new UUID on every read.
     */
    companion object {
        fun leer(j: JSONObject) = ConexionMovil(
            j.optString("id", UUID.randomUUID().toString()), j.optString("tipo", "LOCAL"),
            j.optInt("grupo"), j.optString("descripcion", "Servidor local"), j.optString("host"),
            j.optInt("puerto", if (j.optString("tipo").equals("NUBE", true)) 3307 else 3306),
            j.optString("usuario", "root"), j.optString("clave"), j.optString("baseDatos", "nornelia"),
            j.optString("zonaHoraria", "America/Mexico_City"))
    }
}
