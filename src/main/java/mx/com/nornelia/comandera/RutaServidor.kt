package mx.com.nornelia.comandera

import java.util.Locale

object RutaServidor {
    /** true cuando el host es el servidor SQL de la nube de ModuloSqlCloudMovil o un nombre bajo él. */
    fun esNorneLiaCloud(host: String): Boolean {
        val nombre = host.trim().trimEnd('.').lowercase(Locale.ROOT)
        return nombre == "chat.example" || nombre.endsWith(".chat.example")
    }
}
