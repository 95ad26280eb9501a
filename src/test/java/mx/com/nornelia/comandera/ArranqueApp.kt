package mx.com.nornelia.comandera

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): runs MainActivity under Robolectric as its host and writes the page that the
 * WebView shows to target/pagina.html. With -Dacciones=FILE each line `action {json}` is sent as the page
 * sends it, and the page after each one is written again. With -DlicenciaAnterior the old app's preferences hold a
 * licence for LegacyMigration. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
class ArranqueApp {
    @Test fun arrancar() {
        if (System.getProperty("licenciaAnterior") != null) Anfitrion.licenciaAnterior()
        val app = Anfitrion.abrir()
        val salida = File("target/pagina.html")
        salida.writeText(Anfitrion.pagina(app))
        println("Página: ${salida.absolutePath}")
        System.getProperty("acciones")?.let(::File)?.readLines()?.filter(String::isNotBlank)?.forEach { linea ->
            val accion = linea.substringBefore(' ').trim()
            val respuesta = runCatching { Anfitrion.evento(app, accion, linea.substringAfter(' ', "{}").trim()) }
            respuesta.onSuccess(salida::writeText)
            println("$accion -> " + (respuesta.exceptionOrNull()?.let { "error: ${it.message}" }
                ?: Regex("<h1>(.*?)</h1>").find(respuesta.getOrThrow())?.groupValues?.get(1).orEmpty()))
        }
        println("Página: ${salida.absolutePath}")
    }
}
