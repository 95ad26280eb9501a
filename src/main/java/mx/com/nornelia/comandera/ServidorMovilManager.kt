package mx.com.nornelia.comandera

import java.sql.Connection
import java.sql.Statement
import java.time.Instant
import java.time.ZoneId
import java.util.Properties
import java.util.TreeMap

/**
 * La conexión activa: JDBC a MariaDB/MySQL para perfiles LOCAL, la API SQL de la nube para perfiles NUBE.
 * Las filas llevan claves sin distinción de mayúsculas y valores de texto o null.
 */
class ServidorMovilManager {
    private var cfg: ConexionMovil? = null
    private var jdbc: Connection? = null
    private var nube: ModuloSqlCloudMovil? = null

    /** Conecta con el perfil y lanza la excepción cuando no puede. */
    @Synchronized fun iniciar(cfg: ConexionMovil) {
        detener()
        this.cfg = cfg
        if (cfg.tipo.equals("NUBE", true)) nube = ModuloSqlCloudMovil(cfg, HttpJson()).also { it.consultar("SELECT 1", emptyList()) }
        else conexion()
    }

    @Synchronized fun detener() {
        runCatching { jdbc?.close() }
        jdbc = null
        nube = null
        cfg = null
    }

    @Synchronized fun consultar(sql: String, params: List<Any?>): List<Map<String, Any?>> {
        nube?.let { return it.consultar(sql, params) }
        val consulta = ParametrosSql.compilar(sql, params)
        return conexion().prepareStatement(consulta.sql).use { statement ->
            consulta.parametros.forEachIndexed { i, valor -> statement.setObject(i + 1, valor) }
            statement.executeQuery().use { rs ->
                val columnas = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
                val filas = mutableListOf<Map<String, Any?>>()
                while (rs.next()) filas += TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER).apply {
                    columnas.forEachIndexed { i, columna -> put(columna, rs.getString(i + 1)) }
                }
                filas
            }
        }
    }

    @Synchronized fun ejecutar(sql: String, params: List<Any?>): ResultadoEjecucionMovil {
        nube?.let { return it.ejecutar(sql, params) }
        val consulta = ParametrosSql.compilar(sql, params)
        return conexion().prepareStatement(consulta.sql, Statement.RETURN_GENERATED_KEYS).use { statement ->
            consulta.parametros.forEachIndexed { i, valor -> statement.setObject(i + 1, valor) }
            val filas = statement.executeUpdate()
            val id = statement.generatedKeys.use { if (it.next()) it.getLong(1) else 0L }
            ResultadoEjecucionMovil(filas, id)
        }
    }

    /** La conexión JDBC abierta, o una nueva con el perfil iniciado y la zona horaria de la sesión. */
    private fun conexion(): Connection {
        jdbc?.takeIf { !it.isClosed }?.let { return it }
        val perfil = cfg ?: throw SqlMovilException("Selecciona una conexión")
        val propiedades = Properties().apply {
            setProperty("user", perfil.usuario)
            setProperty("password", perfil.clave)
            setProperty("connectTimeout", "15000")
            setProperty("socketTimeout", "180000")
        }
        val nueva = org.mariadb.jdbc.Driver().connect("jdbc:mariadb://${perfil.host}:${perfil.puerto}/${perfil.baseDatos}", propiedades)
        val zona = ZoneId.of(perfil.zonaHoraria)
        // Without the server's time zone tables the zone name fails; its current offset is used instead.
        runCatching { nueva.prepareStatement("SET time_zone=?").use { it.setString(1, zona.id); it.execute() } }.onFailure {
            nueva.prepareStatement("SET time_zone=?").use { it.setString(1, zona.rules.getOffset(Instant.now()).id.replace("Z", "+00:00")); it.execute() }
        }
        jdbc = nueva
        return nueva
    }
}
