package mx.com.nornelia.comandera

import java.net.SocketTimeoutException
import java.sql.SQLTimeoutException

class ModuloSqlMovil(private val servidor: ServidorMovilManager) {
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
        // Only the description is carried into the exception; the title is dropped.
        it.error?.let { error -> throw SqlMovilException(error.descripcion) }
        it.datos
    }
    private fun error(error: Exception): SqlErrorMovil {
        // Walks the whole cause chain, so a timeout wrapped in another exception still counts.
        // Only timeouts are marked transient.
        val timeout = generateSequence<Throwable>(error) { it.cause }
            .any { it is SocketTimeoutException || it is SQLTimeoutException }
        return SqlErrorMovil(
            titulo = if (timeout) "Tiempo agotado" else "Error de conexión",
            descripcion = if (timeout) "El servidor tardó demasiado. Comprueba la red y vuelve a intentar." else "No se pudo consultar la base de datos. Revisa el servidor, puerto, base y credenciales.",
            transitorio = timeout
        )
    }
}
