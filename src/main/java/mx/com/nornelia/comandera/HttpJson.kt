/*
 * Sends GET, JSON POST and form POST requests through one private request path, and parses every
 * response body, success or error, as a JSON object. The connection wait is capped at 15 seconds,
 * while the read timeout takes the full value given.
 */
package mx.com.nornelia.comandera

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Solicitudes HTTPS cuya respuesta es un objeto JSON. */
class HttpJson {
    fun get(url: String, timeoutMs: Int = 30_000): JSONObject = request(url, "GET", null, null, timeoutMs)

    fun post(url: String, body: JSONObject, timeoutMs: Int): JSONObject =
        request(url, "POST", body.toString(), "application/json; charset=utf-8", timeoutMs)

    /** POST form-urlencoded con los campos del objeto. */
    fun form(url: String, fields: JSONObject, timeoutMs: Int = 30_000): JSONObject = request(
        url, "POST",
        fields.keys().asSequence().joinToString("&") { URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(fields.opt(it)?.toString().orEmpty(), "UTF-8") },
        "application/x-www-form-urlencoded; charset=utf-8", timeoutMs,
    )

    private fun request(url: String, method: String, body: String?, type: String?, timeoutMs: Int): JSONObject {
        val http = URL(url).openConnection() as HttpURLConnection
        try {
            http.requestMethod = method
            // With the 30_000 default, connecting may take 15_000 ms and reading 30_000 ms.
            http.connectTimeout = minOf(timeoutMs, 15_000)
            http.readTimeout = timeoutMs
            http.setRequestProperty("Accept", "application/json")
            if (body != null) {
                http.doOutput = true
                http.setRequestProperty("Content-Type", type)
                http.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = http.responseCode
            // A non-2xx status reads the error stream, so an error body written as JSON comes back
            // as a normal JSONObject. A missing stream becomes empty text.
            val text = (if (status in 200..299) http.inputStream else http.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Empty or non-JSON text becomes an IOException that carries only the status. For
            // example, an HTML 502 page gives "El servidor respondió HTTP 502".
            return runCatching { JSONObject(text) }.getOrElse { throw IOException("El servidor respondió HTTP $status") }
        } finally {
            http.disconnect()
        }
    }
}
