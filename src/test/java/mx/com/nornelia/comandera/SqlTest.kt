package mx.com.nornelia.comandera

import java.net.URLClassLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The SQL layer against the demo MariaDB and the cloud SQL stand-in. */
class SqlTest {
    private val local = ConexionMovil(host = "127.0.0.1", usuario = "root", baseDatos = "nornelia")

    @Test fun servidorLocalDevuelveTextoEIdInsertado() {
        val servidor = ServidorMovilManager().apply { iniciar(local) }
        val fila = servidor.consultar("SELECT 12.5 * %s AS Total, NULL AS nada, @@session.time_zone AS zona, ? AS texto", listOf(2, "a'b")).single()
        assertEquals("25.0", fila["total"])
        assertNull(fila["NADA"])
        assertEquals("a'b", fila["texto"])
        assertTrue(fila.texto("zona").matches(Regex("America/Mexico_City|-0[56]:00")))
        val r = servidor.ejecutar("INSERT INTO master(operacion,memo) VALUES(%s,%s)", listOf("prueba", "x"))
        assertEquals(1, r.filas)
        assertTrue(r.insertId > 0)
        servidor.ejecutar("DELETE FROM master WHERE id=%s", listOf(r.insertId))
        servidor.detener()
    }

    @Test fun erroresDeModuloSqlMovil() {
        val sql = ModuloSqlMovil(ServidorMovilManager().apply { iniciar(local) })
        val lento = sql.consultarSQLEx("SET STATEMENT max_statement_time=0.01 FOR SELECT COUNT(*) FROM information_schema.collations a, information_schema.collations b, information_schema.collations c")
        assertEquals("Tiempo agotado", lento.error?.titulo)
        assertTrue(lento.error!!.transitorio)
        val mal = sql.ejecutarSQLEx("UPDATE tabla_inexistente SET x=1")
        assertEquals("Error de conexión", mal.error?.titulo)
        assertTrue(runCatching { sql.consultar("SELECT * FROM tabla_inexistente") }.exceptionOrNull() is SqlMovilException)
        assertTrue(runCatching { ServidorMovilManager().iniciar(local.copy(clave = "mala")) }.isFailure)
    }

    /** Without the JDBC driver's classes (as on a device that lacks them) the connection is reported as not compatible. */
    @Test fun sinControladorEsConexionNoCompatible() {
        val rutas = listOf(ModuloSqlMovil::class.java, Unit::class.java).map { it.protectionDomain.codeSource.location }
        URLClassLoader(rutas.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { cargador ->
            val perfil = cargador.loadClass(ConexionMovil::class.java.name).getConstructor().newInstance()
            val servidor = cargador.loadClass(ServidorMovilManager::class.java.name).getConstructor().newInstance()
            assertTrue(runCatching { servidor.javaClass.getMethod("iniciar", perfil.javaClass).invoke(servidor, perfil) }.exceptionOrNull()?.cause is LinkageError)
            val modulo = cargador.loadClass(ModuloSqlMovil::class.java.name).getConstructor(servidor.javaClass).newInstance(servidor)
            val resultado = modulo.javaClass.getMethod("consultarSQLEx", String::class.java, List::class.java).invoke(modulo, "SELECT 1", emptyList<Any>())
            assertTrue(resultado.toString().contains("Conexión no compatible"))
        }
    }

    @Test fun parametros() {
        val c = ParametrosSql.compilar("SELECT '%s', \"?\" , `@p0`, %s, ? -- ?\n/* %s */ # ?\n, @p1, @p0, a%sb", listOf(1, "dos"))
        assertEquals("SELECT '%s', \"?\" , `@p0`, ?, ? -- ?\n/* %s */ # ?\n, ?, ?, a%sb", c.sql)
        assertEquals(listOf(1, "dos", "dos", 1), c.parametros)
        assertEquals("SELECT 'it''s', ?", ParametrosSql.preparar("SELECT 'it''s', %s", listOf(1)))
        for ((sql, params) in listOf("SELECT %s" to emptyList(), "SELECT 1" to listOf(1), "SELECT @p1" to listOf(1, 2), "SELECT %s" to listOf(1, 2)))
            assertTrue(runCatching { ParametrosSql.compilar(sql, params) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun nubeConLaApiSql() {
        val nube = ConexionMovil(tipo = "NUBE", grupo = 7, host = "chat.example", usuario = "root", baseDatos = "nornelia")
        val payload = ContratoCloud.payload(nube, "CONSULTAR", "SELECT %s AS a, @p0 AS b", listOf("x"))
        assertEquals("SELECT ? AS a, ? AS b", payload.getString("sql"))
        assertEquals("""["x","x"]""", payload.getJSONArray("params").toString())
        assertEquals(7, payload.getInt("grupo"))
        val api = ModuloSqlCloudMovil(nube, HttpJson())
        assertEquals("ANA", api.consultar("SELECT nombre FROM empleados WHERE id=%s", listOf(1)).single().texto("NOMBRE"))
        val r = api.ejecutar("INSERT INTO master(operacion,memo) VALUES(%s,%s)", listOf("nube", "y"))
        assertTrue(r.filas == 1 && r.insertId > 0)
        api.ejecutar("DELETE FROM master WHERE id=%s", listOf(r.insertId))
        val error = runCatching { api.consultar("SELECT * FROM tabla_inexistente", emptyList()) }.exceptionOrNull()
        assertEquals("La API no pudo completar la consulta. Revisa la conexión y los permisos de la base.", error?.message)
        assertTrue(RutaServidor.esNorneLiaCloud("API.Chat.example") && !RutaServidor.esNorneLiaCloud("chat.example.mx"))
        assertTrue(nube.protegida && nube.copy(tipo = "LOCAL").protegida && !local.protegida)
    }

    @Test fun filasTextoEntero() {
        val filas = JSONObject("""{"data":[{"Nombre":"Ana","n":null,"c":"12.7","x":"abc"}]}""").filas()
        assertEquals("Ana", filas[0].texto("NOMBRE"))
        assertNull(filas[0]["N"])
        assertEquals(12, filas[0].entero("c"))
        assertEquals(-1, filas[0].entero("x", -1))
        assertEquals(emptyList<Any>(), JSONObject("{}").filas())
    }
}
