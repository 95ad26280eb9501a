/*
 * Copies settings from the app's older preference files into the SecureStore a single time,
 * setting a completion flag only after every step has run. All non-secure XML preference files are
 * merged into one map, and each step reads it through text(). The steps rebuild connection
 * profiles and per-profile terminal settings, copy chat, device and email values, and record a
 * chat owner, an employee and a license. An exception (for example from a short or invalid
 * connection line) leaves the flag unset, so the whole migration runs again on the next call.
 */
package mx.com.nornelia.comandera

import android.content.Context
import java.io.File
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object LegacyMigration {
    fun migrate(context: Context, store: SecureStore) {
        // The flag is written only at the end, so a failed run is retried.
        if (store.get("legacy_migrated") == "1") return
        val values = linkedMapOf<String, Any?>()
        val directory = File(context.applicationInfo.dataDir, "shared_prefs")
        // A missing directory gives null and collects nothing; when two files hold the same key,
        // the file read later wins.
        directory.listFiles()?.filter { it.extension == "xml" && it.nameWithoutExtension != "nornelia_secure" }?.forEach { file ->
            context.getSharedPreferences(file.nameWithoutExtension, Context.MODE_PRIVATE).all.forEach { (key, value) -> values[key] = value }
        }
        // Absent keys and null values both become "".
        fun text(key: String): String = values[key]?.toString().orEmpty()
        // Each connection field is Base64 of UTF-8 text; invalid Base64 throws and aborts the
        // migration.
        fun decode(parts: List<String>, index: Int) = String(Base64.getDecoder().decode(parts[index]), Charsets.UTF_8)
        // Profiles are rebuilt only if none are stored yet.
        if (store.get("profiles").isEmpty() && text("conexiones_moviles_txt_v2").isNotEmpty()) {
            val array = JSONArray()
            text("conexiones_moviles_txt_v2").lineSequence().filter(String::isNotBlank).forEach { line ->
                val parts = line.trim().split('|')
                // Fields beyond the ninth are ignored; a short line throws before "profiles" is
                // written.
                if (parts.size < 9) throw IllegalArgumentException("Una conexión anterior está incompleta; se conserva el archivo original")
                val profile = ConexionMovil(
                    decode(parts, 0),
                    decode(parts, 1),
                    decode(parts, 2).toIntOrNull() ?: 0,
                    decode(parts, 3),
                    decode(parts, 4),
                    decode(parts, 5).toIntOrNull() ?: 3307,
                    decode(parts, 6),
                    decode(parts, 7),
                    decode(parts, 8)
                )
                array.put(profile.json())
            }
            store.set("profiles", array.toString())
            store.set("active", text("conexion_actual_id"))
            // Each missing or non-numeric value falls back to 1, and the same terminal JSON is
            // stored for each profile under "terminal_" plus that profile's "id".
            val terminal = JSONObject().put("empresa", text("terminal_empresa").toIntOrNull() ?: 1).put("bodega", text("terminal_bodega").toIntOrNull() ?: 1).put("caja", text("terminal_caja").toIntOrNull() ?: 1).put("serie", text("terminal_serie").toIntOrNull() ?: 1)
            (0 until array.length()).forEach { index -> store.set("terminal_" + array.getJSONObject(index).getString("id"), terminal.toString()) }
        }
        // A value is copied only when the new key is empty, so existing values are never
        // overwritten.
        listOf("chat_usuario" to "chat_user", "chat_clave" to "chat_password", "nornelia_movil_id_dispositivo" to "device", "nornelia_movil_email_cliente" to "email").forEach { (old, new) ->
            if (store.get(new).isEmpty() && text(old).isNotEmpty()) store.set(new, text(old))
        }
        if (text("chat_usuario").isNotBlank()) {
            val chatEmail = text("chat_usuario").lowercase(Locale.ROOT)
            val canonical = chatEmail.substringBefore('@') + "@servidor.example"
            store.set("legacy_chat_owner", canonical)
        }
        // Only a positive whole-number id is recorded, and it is stored as the original text.
        text("empleado_id").toLongOrNull()?.takeIf { it > 0 }?.let {
            store.set("legacy_employee", JSONObject().put("conexion", text("conexion_actual_id")).put("id", text("empleado_id")).toString())
        }
        if (store.get("license").isEmpty() && text("nornelia_movil_lic_vence").isNotBlank()) {
            val license = JSONObject().put("ok", true)
            listOf("activa", "demo", "plan", "precio", "moneda", "periodo", "vence", "link").forEach {
                val value = text("nornelia_movil_lic_$it")
                // Some keys are renamed (demo to es_demo, link to link_pago). activa and demo
                // become true for "true" in any case or for "1", so "1" gives es_demo true; all
                // other fields stay as text.
                license.put(mapOf("demo" to "es_demo", "plan" to "tipo_plan", "periodo" to "periodo_dias", "link" to "link_pago")[it] ?: it, if (it in listOf("activa", "demo")) value.equals("true", true) || value == "1" else value)
            }
            store.set("license", license.toString())
        }
        store.set("legacy_migrated", "1")
    }
}
