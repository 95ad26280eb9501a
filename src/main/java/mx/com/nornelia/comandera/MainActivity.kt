/*
 * Hosts the app in one WebView. onCreate builds the storage, SQL, catalogue, chat, file and HTTP
 * helpers, hands this activity to AppEngine as its Plataforma, and shows the "inicio" page. Page
 * scripts reach native code through the "Android" bridge: event runs an engine event, and call
 * dispatches a named operation in call(), the same entry the engine uses. Engine events run while
 * holding the engine's lock, so the UI thread, bridge calls and the update check run them one at a
 * time. Scan and file-pick results come back through onActivityResult and are pushed into the
 * page.
 */
package mx.com.nornelia.comandera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.zxing.client.android.Intents
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import mx.com.nornelia.comandera.shared.AppEngine
import mx.com.nornelia.comandera.shared.Plataforma
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crea las clases de la aplicación una vez, muestra las páginas de AppEngine en un WebView y atiende las
 * operaciones de plataforma que piden el motor y la página.
 */
class MainActivity : Activity(), Plataforma {
    private lateinit var store: SecureStore
    private lateinit var servidor: ServidorMovilManager
    private lateinit var sql: ModuloSqlMovil
    private lateinit var catalogo: CatalogoCache
    private lateinit var chat: ChatAndroid
    private lateinit var archivos: ArchivosAndroid
    private lateinit var http: HttpJson
    private lateinit var engine: AppEngine
    /**
     * Other classes can read the page, but only this class assigns it, in onCreate.
     */
    lateinit var web: WebView
        private set
    /**
     * Holds the jid and owner of the file pick requested by "archivoElegir". The picker's result
     * carries only a URI, so these are read back when it arrives. While it is null, pick results
     * are dropped.
     */
    private var elegir: Pair<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SecureStore(this)
        // An incomplete old profile aborts the migration and keeps the old data; the app still starts.
        runCatching { LegacyMigration.migrate(this, store) }
        servidor = ServidorMovilManager()
        sql = ModuloSqlMovil(servidor)
        catalogo = CatalogoCache(File(cacheDir, "catalogo"))
        // Chat changes call the page's window.chatCambio on the UI thread. The && guard skips the
        // call when the page does not define it.
        chat = ChatAndroid(this, store) { runOnUiThread { web.evaluateJavascript("window.chatCambio&&window.chatCambio()", null) } }
        // Each print result is shown as an "impresionResultado" engine event. That event either
        // replaces the page or shows an alert.
        chat.onPrintResult = { resultado -> runOnUiThread { mostrar(evento("impresionResultado", resultado.toString())) } }
        archivos = ArchivosAndroid(this)
        http = HttpJson()
        engine = AppEngine(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(Puente(), "Android")
        setContentView(web)
        mostrar(evento("inicio", "{}"))
        // The version check runs off the UI thread, and any network or parse failure is swallowed,
        // so startup never waits on it. A page that the engine returns for that version replaces
        // the current one.
        Thread {
            runCatching {
                val version = http.get("https://pos-vendor.example/descargas/version_app.json").toString()
                synchronized(engine) { engine.recibirActualizacionInicio(version) }?.let { html -> runOnUiThread { cargar(html) } }
            }
        }.start()
    }

    /** La interfaz JavaScript que llama la página. */
    inner class Puente {
        @JavascriptInterface fun event(action: String, payloadJson: String): String = evento(action, payloadJson)

        /**
         * Any Throwable becomes {"error": message} instead of escaping into the JavaScript bridge,
         * so the page always receives a JSON string.
         */
        @JavascriptInterface fun call(op: String, payloadJson: String): String =
            try { this@MainActivity.call(op, payloadJson) } catch (error: Throwable) { JSONObject().put("error", mensaje(error)).toString() }
    }

    /** Ejecuta un evento del motor, uno a la vez: `{"html": página}` o `{"error": mensaje}`. */
    private fun evento(action: String, payload: String): String = synchronized(engine) {
        // Engine failures are returned as JSON text rather than thrown, so mostrar can show them
        // as an alert.
        try { JSONObject().put("html", engine.event(action, payload)).toString() } catch (error: Throwable) { JSONObject().put("error", mensaje(error)).toString() }
    }

    /**
     * Falls back to toString() for exceptions that carry no message.
     */
    private fun mensaje(error: Throwable) = error.message ?: error.toString()

    /** Muestra la página de una respuesta de evento; un error se muestra sin cambiar la página. */
    private fun mostrar(respuesta: String) {
        val json = JSONObject(respuesta)
        // Only a response with an "html" key changes the page. The error text is passed through
        // JSONObject.quote so that quotes or newlines in it cannot break the alert script.
        if (json.has("html")) cargar(json.getString("html"))
        else web.evaluateJavascript("alert(" + JSONObject.quote(json.optString("error")) + ")", null)
    }

    /**
     * The fixed base URL is used to resolve any relative links in the engine's HTML.
     */
    private fun cargar(html: String) = web.loadDataWithBaseURL("https://comandera.local/", html, "text/html", "utf-8", null)

    /**
     * Back is handed to the engine as an "atras" event instead of closing the activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = mostrar(evento("atras", "{}"))

    override fun call(operation: String, payload: String): String {
        // A blank payload counts as an empty object, so operations without arguments can pass "".
        val p = if (payload.isBlank()) JSONObject() else JSONObject(payload)
        val vacio = "{}"
        // Each branch returns a JSON string, and "{}" marks operations with no result. A missing
        // required key makes getString throw, and Puente.call turns that into an error response.
        return when (operation) {
            "get" -> JSONObject().put("value", store[p.getString("key")]).toString()
            "set" -> { store[p.getString("key")] = p.optString("value"); vacio }
            "device" -> JSONObject().put("id", store["device"].ifEmpty { UUID.randomUUID().toString().also { store["device"] = it } }).toString()
            "now" -> JSONObject().put("fecha", LocalDate.now().toString()).toString()
            "uuid" -> JSONObject().put("id", UUID.randomUUID().toString()).toString()
            "os" -> JSONObject().put("name", "android").toString()
            "digest" -> JSONObject().put("data", Base64.getEncoder().encodeToString(
                MessageDigest.getInstance(p.getString("algorithm")).digest(Base64.getDecoder().decode(p.getString("data"))))).toString()
            "http" -> {
                val url = p.getString("url")
                // "form" takes priority over "method". Any method other than POST, compared
                // without case, falls back to GET.
                when {
                    p.optBoolean("form") -> http.form(url, p.optJSONObject("body") ?: JSONObject())
                    p.optString("method").equals("POST", true) -> http.post(url, p.optJSONObject("body") ?: JSONObject(), 30_000)
                    else -> http.get(url)
                }.toString()
            }
            "external" -> { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(p.getString("url")))); vacio }
            "finish" -> { finish(); vacio }
            "iniciar" -> { servidor.iniciar(ConexionMovil.leer(p).validar()); vacio }
            "detener" -> { servidor.detener(); vacio }
            "query" -> filas(sql.consultar(p.getString("sql"), parametros(p))).toString()
            "execute" -> sql.ejecutarSQLEx(p.getString("sql"), parametros(p)).let { resultado ->
                resultado.error?.let { throw SqlMovilException(it.descripcion) }
                // Only a successful execution reaches here, because an error was thrown just
                // above.
                JSONObject().put("filas", resultado.filas).put("insertID", resultado.insertId).toString()
            }
            "catalogQuery" -> catalogo.get(store["active"], payload) { filas(sql.consultar(p.getString("sql"), parametros(p))).toString() }
            "catalogClear" -> { catalogo.clear(); vacio }
            "scan" -> {
                // A purpose of "conexion" picks the connection prompt and request code; any other
                // value scans a product code.
                val conexion = p.optString("purpose") == "conexion"
                val intent = Intent(this, EscanerActivity::class.java).setAction(Intents.Scan.ACTION).putExtra(Intents.Scan.BEEP_ENABLED, false)
                    .putExtra(Intents.Scan.PROMPT_MESSAGE, if (conexion) "Lee el QR de la conexión" else "Lee el código del producto")
                // The scanner is started on the UI thread because bridge calls arrive on another
                // thread. The call returns "{}" at once, and the scanned text arrives later in
                // onActivityResult.
                runOnUiThread { startActivityForResult(intent, if (conexion) ESCANEAR_CONEXION else ESCANEAR_PRODUCTO) }
                vacio
            }
            "conexionQr" -> ConexionMovil.leer(JSONObject(p.getString("texto"))).json().toString()
            "communicationReady" -> JSONObject().put("usuario", chat.ensureCommunication()).toString()
            "printRequest" -> chat.requestPrint(p.getString("jid"), p.getString("texto"), p.getString("id")).toString()
            "printStatus" -> chat.printStatus(p.optString("id")).toString()
            "chatConectar" -> { chat.connect(p.getString("usuario"), p.getString("clave"), p.optBoolean("crear")); vacio }
            "chatEnviar" -> JSONObject().put("id", chat.send(p.getString("jid"), p.getString("texto"))).toString()
            "chatContactos" -> chat.contacts().toString()
            "chatHistorial" -> chat.history(p.getString("jid")).toString()
            "chatSolicitudes" -> chat.requests().toString()
            "chatAgregar" -> { chat.add(p.getString("jid"), p.optString("nombre")); vacio }
            "chatQuitar" -> { chat.remove(p.getString("jid")); vacio }
            "chatSuscripcion" -> { chat.subscription(p.getString("jid"), p.optBoolean("aceptar")); vacio }
            "chatLimpiar" -> { chat.clear(p.getString("jid")); vacio }
            "chatPerfil" -> { chat.profile(p.optString("nombre"), p.optString("foto")); vacio }
            "chatPerfilLeer" -> chat.getProfile().toString()
            "chatSalir" -> { chat.logout(); vacio }
            "archivoLocal" -> JSONObject().put("token", archivos.registerLocal(p.getString("ruta"))).toString()
            "archivoAbrir" -> {
                val archivo = archivos.local(p.getString("token"))
                startActivity(Intent(Intent.ACTION_VIEW, archivo.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                vacio
            }
            "archivoElegir" -> {
                // Remembers the target for the picker's result.
                elegir = p.optString("jid") to p.optString("owner")
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), ELEGIR_ARCHIVO)
                vacio
            }
            "archivoDescartar" -> { archivos.discard(p.getString("token")); vacio }
            "archivoSubir" -> archivos.upload(p.getString("token")).toString()
            "archivoDescargar" -> archivos.download(p.getString("url"), p.optString("nombre", "archivo")).let { descarga ->
                chat.downloaded(p.getString("id"), descarga.path)
                JSONObject().put("uri", descarga.uri.toString()).put("ruta", descarga.path).toString()
            }
            else -> throw IllegalArgumentException("Operación no disponible: $operation")
        }
    }

    /**
     * JSON nulls become Kotlin null, and a missing "params" array gives an empty list. For
     * example, [1,null,"a"] becomes [1, null, "a"].
     */
    private fun parametros(p: JSONObject): List<Any?> = p.optJSONArray("params")?.let { a -> (0 until a.length()).map { i -> a.get(i).takeIf { it != JSONObject.NULL } } }.orEmpty()

    /**
     * Null column values are written as JSON null rather than left out, so every row object keeps
     * all of its columns.
     */
    private fun filas(datos: List<Map<String, Any?>>) = JSONArray().apply { datos.forEach { fila -> put(JSONObject().apply { fila.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }) } }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ESCANEAR_PRODUCTO, ESCANEAR_CONEXION -> {
                // A cancelled scan, or a result without text, returns silently.
                val texto = data?.getStringExtra(Intents.Scan.RESULT)?.takeIf { resultCode == RESULT_OK } ?: return
                // Product codes and connection QRs go to different engine events,
                // "codigoEscaneado" and "conexionQr", each with its own key.
                mostrar(if (requestCode == ESCANEAR_PRODUCTO) evento("codigoEscaneado", JSONObject().put("codigo", texto).toString())
                else evento("conexionQr", JSONObject().put("texto", texto).toString()))
            }
            ELEGIR_ARCHIVO -> {
                // A result that arrives with no pick recorded is dropped.
                val (jid, owner) = elegir ?: return
                val uri = data?.data?.takeIf { resultCode == RESULT_OK } ?: return
                // A failed selection is reported to the page as {"error": message}.
                val json = runCatching { archivos.select(uri, jid, owner) }.getOrElse { JSONObject().put("error", mensaje(it)) }
                // The JSON object is inserted directly as a JavaScript object literal, and the
                // page's handler is optional.
                web.evaluateJavascript("window.archivoElegido&&window.archivoElegido($json)", null)
            }
        }
    }

    override fun onDestroy() {
        // Chat is closed and the database connection stopped before the activity is torn down.
        chat.close()
        servidor.detener()
        super.onDestroy()
    }

    companion object {
        /**
         * These request codes route results in onActivityResult, so they must differ from one
         * another.
         */
        const val ESCANEAR_PRODUCTO = 0x51
        const val ESCANEAR_CONEXION = 0x52
        const val ELEGIR_ARCHIVO = 0x53
    }
}
