/*
 * Wraps ServidorMovilManager so that callers get result objects carrying an error instead of
 * exceptions. The error builder separates timeouts, marked as transient, from other failures.
 * consultar turns such an error back into an exception. The extension functions read JSON "data"
 * rows into case-insensitive maps and pull out text or integer values from them.
 */
package mx.com.nornelia.comandera

import java.net.SocketTimeoutException
import java.sql.SQLTimeoutException
import java.util.TreeMap
import org.json.JSONObject

class ModuloSqlMovil(private val servidor: ServidorMovilManager) {
    /**
     * Any Exception becomes an error result; LinkageError is caught on its own for a connection
     * component that is unavailable.
     */
    fun consultarSQLEx(sql: String, p: List<Any?> = emptyList()): ResultadoConsultaMovil = try {
        ResultadoConsultaMovil(datos = servidor.consultar(sql, p))
    } catch (error: Exception) {
        ResultadoConsultaMovil(error = error(error))
    } catch (unavailableProvider: LinkageError) {
        ResultadoConsultaMovil(error = SqlErrorMovil("Conexión no compatible", "El servidor utiliza un componente de conexión no disponible en Android."))
    }

    fun ejecutarSQLEx(sql: String, p: List<Any?> = emptyList()): ResultadoEjecucionMovil = try {
        servidor.ejecutar(sql, p)
    } catch (error: Exception) {
        ResultadoEjecucionMovil(error = error(error))
    } catch (unavailableProvider: LinkageError) {
        ResultadoEjecucionMovil(error = SqlErrorMovil("Conexión no compatible", "El servidor utiliza un componente de conexión no disponible en Android."))
    }

    /** Devuelve las filas o lanza SqlMovilException con la descripción del error. */
    fun consultar(sql: String, p: List<Any?> = emptyList()): List<Map<String, Any?>> = consultarSQLEx(sql, p).let {
        // Only the description is carried into the exception; the title and the transient flag are
        // dropped.
        it.error?.let { error -> throw SqlMovilException(error.descripcion) }
        it.datos
    }
    private fun error(error: Exception): SqlErrorMovil {
        // Walks the whole cause chain, so a timeout wrapped in other exceptions still counts as
        // one.
        val timeout = generateSequence<Throwable>(error) { it.cause }
            .any { it is SocketTimeoutException || it is SQLTimeoutException }
        return SqlErrorMovil(
            titulo = if (timeout) "Tiempo agotado" else "Error de conexión",
            descripcion = if (timeout) "El servidor tardó demasiado. Comprueba la red y vuelve a intentar." else "No se pudo consultar la base de datos. Revisa el servidor, puerto, base y credenciales.",
            transitorio = timeout
        )
    }
}

/**
 * Without a "data" array the result is empty; keys are looked up without regard to case, and JSON
 * null becomes Kotlin null.
 */
fun JSONObject.filas(): List<Map<String,Any?>> { val a=optJSONArray("data")?:return emptyList(); return (0 until a.length()).map { i -> val o=a.getJSONObject(i); val m=TreeMap<String,Any?>(String.CASE_INSENSITIVE_ORDER); o.keys().forEach{k->m[k]=if(o.get(k)==JSONObject.NULL)null else o.get(k)}; m } }
/**
 * Matches keys ignoring case; a missing key or null value gives "".
 */
fun Map<String,Any?>.texto(key:String):String=entries.firstOrNull{it.key.equals(key,true)}?.value?.toString().orEmpty()
/**
 * Parses as a decimal and truncates, so "3.9" gives 3; non-numeric text gives the fallback.
 */
fun Map<String,Any?>.entero(key:String,fallback:Int=0):Int=texto(key).toBigDecimalOrNull()?.toInt()?:fallback
