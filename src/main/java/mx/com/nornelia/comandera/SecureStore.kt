package mx.com.nornelia.comandera

import android.content.Context

/** Valores de la aplicación en el archivo de preferencias privado `nornelia_secure`. */
class SecureStore(context: Context) {
    private val preferences = context.getSharedPreferences("nornelia_secure", Context.MODE_PRIVATE)

    /** "" cuando la clave no existe. */
    operator fun get(key: String): String = preferences.getString(key, null).orEmpty()

    operator fun set(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }
}
