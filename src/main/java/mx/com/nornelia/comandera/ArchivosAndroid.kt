/*
 * Passes files between Android and a chat upload endpoint, using opaque tokens so the caller never
 * sees paths or URIs. Local files inside the app's files, cache or external files directories are
 * registered under a SHA-256 token, and later turned into FileProvider URIs. Picker URIs wait
 * under random tokens from select until discard or a confirmed upload removes them. upload streams
 * them as a multipart body. download saves an HTTPS response into the cache and exposes it through
 * the same FileProvider authority. The token maps are guarded by the instance lock, but network
 * work runs outside it.
 */
package mx.com.nornelia.comandera

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.UUID

// Puente Android para compartir archivos con el sistema.
// El selector nativo conserva solo la URI; el binario se copia en bloques
// directamente hacia el endpoint sin acumularse completo en RAM.
class ArchivosAndroid(private val context: Context) {
    data class Download(val uri: Uri, val path: String)

    /**
     * Holds URIs from select, keyed by random token, until discard or a successful upload removes
     * them.
     */
    private val pending = LinkedHashMap<String, Uri>()
    private val localFiles = LinkedHashMap<String, File>()
    /**
     * Salts the path hashes, so the same path gets a different token in another instance.
     */
    private val session = UUID.randomUUID().toString()

    @Synchronized
    fun registerLocal(path: String): String {
        if (path.isBlank()) return ""
        /**
         * Canonicalising resolves ".." and symlinks before the prefix check, so a path cannot
         * leave the allowed roots by traversal.
         */
        val file = File(path).canonicalFile
        /**
         * Each root gets a trailing separator, so "/x/files" does not match "/x/files2/a".
         */
        val roots = listOfNotNull(
            context.filesDir,
            context.cacheDir,
            context.getExternalFilesDir(null),
        ).map { it.canonicalPath + File.separator }
        /**
         * Blank paths, non-regular files and paths outside every root all yield the empty string
         * instead of a token.
         */
        if (!file.isFile || roots.none { file.canonicalPath.startsWith(it) }) return ""

        // El token se deriva de la ruta y de una sesión aleatoria, de modo que
        // la ruta privada no se expone.
        val token = MessageDigest.getInstance("SHA-256")
            .digest((session + file.canonicalPath).toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        /**
         * Registering the same path again in this instance yields the same token and overwrites
         * the entry.
         */
        localFiles[token] = file
        return token
    }

    @Synchronized
    fun local(token: String): Download {
        // Throws IllegalStateException when the token is unknown or the file was deleted after
        // registration.
        val file = localFiles[token]?.takeIf(File::isFile)
            ?: error("El archivo local ya no está disponible")
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.archivos",
            file,
        )
        return Download(uri, file.absolutePath)
    }

    @Synchronized
    fun select(uri: Uri, jid: String, owner: String): JSONObject {
        var name = "archivo"
        // Stays 0 when the provider has no size column or reports it as null.
        var size = 0L
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { name = cursor.getString(it) }
                cursor.getColumnIndex(OpenableColumns.SIZE)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { size = cursor.getLong(it) }
            }
        }
        // The URI stays reachable only through this token until discard or a successful upload.
        val token = UUID.randomUUID().toString()
        pending[token] = uri
        return JSONObject()
            .put("token", token)
            .put("nombre", name)
            .put("tamano", size)
            .put(
                "mime",
                context.contentResolver.getType(uri) ?: "application/octet-stream",
            )
            .put("jid", jid)
            .put("owner", owner)
    }

    @Synchronized
    fun discard(token: String) {
        pending.remove(token)
    }

    fun upload(token: String): JSONObject {
        // Only the map lookup holds the lock, so a long transfer does not block select, local or
        // discard.
        val uri = synchronized(this) { pending[token] }
            ?: error("Selecciona nuevamente el archivo")
        val (name, mime) = selectMeta(uri)
        // Quotes, backslashes and line breaks would break the header line, so they become "_",
        // e.g. a"b.pdf becomes a_b.pdf.
        val safeName = name.replace(Regex("[\\r\\n\"\\\\]"), "_")
        val safeMime = mime.takeIf { it.matches(Regex("[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_-]+")) }
            ?: "application/octet-stream"
        val boundary = "Formulario${UUID.randomUUID().toString().replace("-", "")}"
        val http = URL("https://archivos.example/api/chat_subir_archivo.php")
            .openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.connectTimeout = 15000
        http.readTimeout = 180000
        http.doOutput = true
        http.instanceFollowRedirects = false
        // Chunked streaming sends the body in 16 KiB pieces without a Content-Length, which is
        // unknown for a stream.
        http.setChunkedStreamingMode(16 * 1024)
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        try {
            http.outputStream.use { output ->
                output.write(
                    (
                        "--$boundary\r\n" +
                            "Content-Disposition: form-data; name=\"archivo\"; filename=\"$safeName\"\r\n" +
                            "Content-Type: $safeMime\r\n\r\n"
                        ).toByteArray(Charsets.UTF_8),
                )
                requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                    input.copyTo(output, 16 * 1024)
                }
                // Closing boundary ends the multipart body.
                output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            val status = http.responseCode
            // Non-2xx statuses throw before the body is read.
            require(status in 200..299) { "No se pudo subir el archivo (HTTP $status)" }
            val text = http.inputStream.bufferedReader().use { stream -> stream.readText() }
            val result = JSONObject(text)
            require(result.optBoolean("ok")) {
                result.optString("error", "El servidor no confirmó el archivo")
            }
            val url = result.optString("url")
            require(url.startsWith("https://")) { "El servidor no devolvió un enlace válido" }
            // The token is dropped only after the server confirms ok and an https URL, so any
            // failure leaves it for a retry.
            discard(token)
            return result
        } finally {
            http.disconnect()
        }
    }

    private fun selectMeta(uri: Uri): Pair<String, String> {
        var name = "archivo"
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { cursor -> if (cursor.moveToFirst()) name = cursor.getString(0) }
        val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
        return name to type
    }

    fun download(url: String, name: String): Download {
        // Only https is accepted, and redirects are not followed, so the first host must answer
        // directly.
        require(URL(url).protocol == "https")
        val http = URL(url).openConnection() as HttpURLConnection
        http.connectTimeout = 15000
        http.readTimeout = 180000
        http.instanceFollowRedirects = false
        val directory = File(context.cacheDir, "compartidos").apply { mkdirs() }
        // "mi factura.pdf" becomes "mi_factura.pdf", and the UUID prefix keeps repeated names from
        // colliding.
        val safeName = name.replace(Regex("[^a-zA-Z0-9_.-]"), "_")
        val file = File(directory, "${UUID.randomUUID()}-$safeName")
        try {
            val status = http.responseCode
            require(status in 200..299) { "No se pudo descargar el archivo" }
            http.inputStream.use { input ->
                file.outputStream().use { output -> input.copyTo(output, 16 * 1024) }
            }
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.archivos", file,
            )
            return Download(uri, file.absolutePath)
        } finally {
            http.disconnect()
        }
    }
}
