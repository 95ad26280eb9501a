package mx.com.nornelia.comandera

import org.json.JSONArray
import org.json.JSONObject

object ContratoCloud {
    /** La solicitud a la API SQL de la nube: datos del perfil, tipo y la consulta con marcadores `?`. */
    fun payload(cfg: ConexionMovil, tipo: String, sql: String, params: List<Any?>): JSONObject {
        val consulta = ParametrosSql.compilar(sql, params)
        return JSONObject().put("grupo", cfg.grupo).put("baseDatos", cfg.baseDatos).put("usuario", cfg.usuario)
            .put("clave", cfg.clave).put("zonaHoraria", cfg.zonaHoraria).put("tipo", tipo).put("sql", consulta.sql)
            .put("params", JSONArray().apply { consulta.parametros.forEach { put(it ?: JSONObject.NULL) } })
    }
}
