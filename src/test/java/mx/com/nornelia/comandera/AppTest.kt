/*
 * Drives MainActivity through its JavaScript interface the way the page does, against the demo
 * database, and checks the HTML that comes back. The checks also look at SecureStore entries, SQL
 * rows and the intents the activity started. Before each test the open-account and log tables are
 * emptied. Most tests build a session with conectado (old licence preferences, new LOCAL profile,
 * PIN) and, for sales, venta, which also selects a table. An action that answers with an error
 * throws inside evento, and falla turns that into its message.
 */
package mx.com.nornelia.comandera

import android.app.Activity
import android.content.Context
import android.content.Intent
import mx.com.nornelia.comandera.Anfitrion.evento
import mx.com.nornelia.comandera.Anfitrion.pagina
import mx.com.nornelia.comandera.Anfitrion.sql
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** What the engine does, through MainActivity's JavaScript interface as the page calls it, on the demo database. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A flat object whose values are all strings, with the port as text and an empty password.
     * perfilesDeConexion swaps one field with a regex that only matches string values.
     */
    private val local = """{"descripcion":"Local","tipo":"LOCAL","host":"127.0.0.1","puerto":"3306","usuario":"root","clave":"","baseDatos":"nornelia","zonaHoraria":"America/Mexico_City"}"""
    /**
     * A new store over the application context on each use. The tests read a cleared or missing
     * key as "".
     */
    private val store get() = SecureStore(RuntimeEnvironment.getApplication())

    /**
     * Leaves no open accounts, items or log rows from other tests, so counts such as COUNT(*) = 1
     * hold.
     */
    @Before fun limpio() = Anfitrion.ventasVacias()

    private fun ev(app: MainActivity, accion: String, payload: String = "{}") = evento(app, accion, payload)

    /**
     * Returns the failure's message; an action that succeeds makes the test fail with an
     * AssertionError naming the action.
     */
    private fun falla(app: MainActivity, accion: String, payload: String = "{}"): String =
        runCatching { ev(app, accion, payload) }.exceptionOrNull()?.message ?: throw AssertionError("$accion debió fallar")

    /** A LOCAL profile for the demo database, saved through the form, then the PIN when given. */
    private fun conectado(pin: String? = "1234", licencia: Boolean = true): MainActivity {
        // Without the migrated licence the sales screens are refused, see licencia.
        if (licencia) Anfitrion.licenciaAnterior()
        val app = Anfitrion.abrir()
        ev(app, "conexionNueva")
        // Saving a working profile makes it active and goes straight to the PIN page.
        assertTrue(ev(app, "conexionGuardar", local).contains("Acceso NorneLiaComandera"))
        // PIN 1234 logs in and lands on the menu, which shows the company name.
        if (pin != null) assertTrue(ev(app, "login", """{"pin":"$pin"}""").contains("Restaurante Demo"))
        return app
    }

    /**
     * Table 0 stands for the counter, see mesasConEstado.
     */
    private fun venta(mesa: Int = 1): MainActivity = conectado().also { ev(it, "mesaSeleccionar", """{"mesa":$mesa}""") }

    /**
     * Takes the next intent from Robolectric's queue, so each call consumes one; with none started
     * it returns null.
     */
    private fun iniciado(app: MainActivity): Intent = shadowOf(app).nextStartedActivity

    /**
     * With no profiles the app opens on Conexiones. After a login, reopening resumes at the menu
     * because the PIN is kept under acceso_<active profile>.
     */
    @Test fun inicioRecuerdaPinYReanudaAlEmpleadoMigrado() {
        assertTrue(pagina(Anfitrion.abrir()).contains("<h1>Conexiones</h1>"))
        val app = conectado()
        val activo = store["active"]
        assertTrue(pagina(Anfitrion.abrir()).contains("Restaurante Demo"))
        // salir forgets the remembered PIN, so the next start asks for it again.
        assertTrue(ev(app, "salir").contains("Clave del empleado"))
        assertTrue(ev(app, "atras").contains("<h1>Conexiones</h1>"))
        assertEquals("", store["acceso_$activo"])
        assertTrue(pagina(Anfitrion.abrir()).contains("Clave del empleado"))
        // A remembered PIN that no longer matches is reported and erased instead of logging in.
        store["acceso_$activo"] = """{"pin":"9999"}"""
        assertTrue(pagina(Anfitrion.abrir()).contains("La clave anterior cambió"))
        assertEquals("", store["acceso_$activo"])
        // A migrated employee id tied to the active profile resumes that employee's session. Id 3
        // is not accepted and the entry is erased.
        store["legacy_employee"] = """{"conexion":"$activo","id":"2"}"""
        assertTrue(pagina(Anfitrion.abrir()).contains("BETO"))
        store["legacy_employee"] = """{"conexion":"$activo","id":"3"}"""
        assertTrue(pagina(Anfitrion.abrir()).contains("Clave del empleado"))
        assertEquals("", store["legacy_employee"])
    }

    /**
     * A cached mandatory update blocks the app at start. The rest of the test rewrites the local
     * stub of the published version file to check the same thing after a fresh check.
     */
    @Test fun actualizacionObligatoriaDetieneTodo() {
        store["update_cache"] = """{"version":"9.0.0","obligatoria":true}"""
        assertTrue(pagina(Anfitrion.abrir()).contains("Versión publicada: 9.0.0"))
        store["update_cache"] = ""
        val publicada = java.io.File("target/stubs/version_app.json")
        val antes = publicada.readText()
        try {
            publicada.writeText("""{"version":"2.0.0","changes":"Obligatoria","apk":"https://pos-vendor.example/descargas/comandera.apk","obligatoria":true}""")
            val app = Anfitrion.abrir()
            // The version check finishes in the background, so the page is polled every 100 ms for
            // up to 20 000 ms. Each pagina call first runs the main looper.
            val limite = System.currentTimeMillis() + 20_000
            while (!pagina(app).contains("Versión publicada: 2.0.0") && System.currentTimeMillis() < limite) Thread.sleep(100)
            // While the mandatory update is pending, even opening a new connection answers with
            // the update page.
            assertTrue(ev(app, "conexionNueva").contains("Versión publicada: 2.0.0"))
            ev(app, "actualizarAbrir")
            assertEquals("https://pos-vendor.example/descargas/comandera.apk", iniciado(app).dataString)
        } finally {
            // Restores the stub so the other tests see the usual published version.
            publicada.writeText(antes)
        }
    }

    /**
     * A non-mandatory update from the stub offers a download. Opening it starts an ACTION_VIEW
     * intent, and Atrás returns to Conexiones.
     */
    @Test fun actualizarMuestraLaVersionPublicada() {
        val app = Anfitrion.abrir()
        val pagina = ev(app, "actualizar")
        assertTrue(pagina.contains("Versión publicada: 1.0.3") && pagina.contains("Descargar actualización"))
        ev(app, "actualizarAbrir")
        assertEquals(Intent.ACTION_VIEW, iniciado(app).action)
        assertTrue(ev(app, "atras").contains("Conexiones"))
    }

    @Test fun perfilesDeConexion() {
        val app = Anfitrion.abrir()
        assertTrue(ev(app, "conexionNueva").contains("Configurar conexión"))
        for ((campo, malo) in listOf("clave" to "mala", "baseDatos" to "no_existe", "puerto" to "1", "host" to "sin-servidor.example")) {
            // Replaces one string field; for example, campo "puerto" gives "puerto":"1".
            val payload = local.replace(Regex("\"$campo\":\"[^\"]*\""), "\"$campo\":\"$malo\"")
            assertTrue(falla(app, "conexionGuardar", payload).isNotBlank())
        }
        // None of the failing attempts saved a profile.
        assertEquals("", store["profiles"])
        assertTrue(ev(app, "conexionGuardar", local).contains("Acceso"))
        // call returns the raw answer string instead of throwing, so a failed query shows up as
        // error text inside it.
        assertTrue(Anfitrion.call(app, "execute", """{"sql":"UPDATE sin_tabla SET x=%s","params":[1]}""").contains("No se pudo consultar la base de datos"))
        val id = store["active"]
        assertTrue(ev(app, "conexionEditar", """{"id":"$id"}""").contains("127.0.0.1"))
        assertTrue(ev(app, "conexionUsar", """{"id":"$id"}""").contains("Acceso"))
        // The list shows each LOCAL profile as host:port · database.
        assertTrue(ev(app, "ir", """{"pantalla":"conexiones"}""").contains("127.0.0.1:3306 · nornelia"))
        val sin = ev(app, "conexionEliminar", """{"id":"$id"}""")
        assertFalse(sin.contains("127.0.0.1:3306"))
        // Deleting the active profile also clears the active id, and using it afterwards fails.
        assertEquals("", store["active"])
        assertTrue(falla(app, "conexionUsar", """{"id":"$id"}""").contains("Conexión no encontrada"))
    }

    /**
     * The scan is started for a result with EscanerActivity. Its SCAN_RESULT JSON, here with a
     * numeric port, prefills the profile form, which is read back from the WebView.
     */
    @Test fun conexionDesdeQr() {
        val app = Anfitrion.abrir()
        ev(app, "escanearConexion")
        val pedido = shadowOf(app).nextStartedActivityForResult
        assertEquals(EscanerActivity::class.java.name, pedido.intent.component?.className)
        val qr = """{"descripcion":"Sucursal QR","host":"10.0.0.9","puerto":3307,"baseDatos":"sucursal"}"""
        shadowOf(app).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr))
        val form = pagina(app)
        assertTrue(form.contains("Sucursal QR") && form.contains("10.0.0.9") && form.contains("3307"))
    }

    /**
     * A cloud profile comes from QR text, and the save form only adds a description and time zone.
     * JSONObject.quote nests the QR JSON as a string inside the texto field.
     */
    @Test fun perfilDeNube() {
        val app = Anfitrion.abrir()
        val qr = """{"tipo":"NUBE","grupo":7,"descripcion":"Nube","host":"chat.example","usuario":"root","clave":"","baseDatos":"nornelia"}"""
        assertTrue(ev(app, "conexionQr", """{"texto":${org.json.JSONObject.quote(qr)}}""").contains("Grupo 7"))
        assertTrue(ev(app, "conexionGuardar", """{"descripcion":"Nube","zonaHoraria":"America/Mexico_City"}""").contains("Acceso"))
        assertTrue(ev(app, "login", """{"pin":"1234"}""").contains("Restaurante Demo"))
        assertTrue(ev(app, "ir", """{"pantalla":"conexiones"}""").contains("Nube · Grupo 7"))
        val mala = qr.replace("\"nornelia\"", "\"no_existe\"")
        ev(app, "conexionQr", """{"texto":${org.json.JSONObject.quote(mala)}}""")
        // A missing database is reported from the remote API when the profile is saved.
        assertTrue(falla(app, "conexionGuardar", """{"descripcion":"Mala","zonaHoraria":"UTC"}""").contains("La API no pudo completar la consulta"))
    }

    /**
     * A wrong or empty PIN is refused with different messages. 5678 logs in a second employee.
     */
    @Test fun accesoPorPin() {
        val app = conectado(pin = null)
        assertTrue(falla(app, "login", """{"pin":"9999"}""").contains("Acceso denegado"))
        assertTrue(falla(app, "login", """{"pin":""}""").contains("Ingresa la clave numérica"))
        assertTrue(falla(app, "login", """{"pin":"7777"}""").contains("Acceso denegado"))
        assertTrue(ev(app, "login", """{"pin":"5678"}""").contains("BETO"))
    }

    /**
     * The logo arrives inline as a base64 JPEG data URI, and the expiry comes from the migrated
     * licence.
     */
    @Test fun menuConEmpresaLogoYLicencia() {
        val menu = ev(conectado(), "menu")
        assertTrue(menu.contains("Restaurante Demo") && menu.contains("src='data:image/jpeg;base64,"))
        assertTrue(menu.contains("Licencia vence: 2099-12-31"))
    }

    /**
     * Caja 0 is refused. A valid choice is shown on the menu and stored as JSON under
     * terminal_<active profile>, with serie as a number.
     */
    @Test fun terminal() {
        val app = conectado()
        val pantalla = ev(app, "ir", """{"pantalla":"terminal"}""")
        assertTrue(pantalla.contains("Restaurante Demo") && pantalla.contains("Bodega principal"))
        falla(app, "terminalGuardar", """{"empresa":"1","bodega":"1","caja":"0","serie":"1"}""")
        assertTrue(ev(app, "terminalGuardar", """{"empresa":"1","bodega":"1","caja":"2","serie":"2"}""").contains("Caja 2"))
        assertEquals(2, org.json.JSONObject(store["terminal_" + store["active"]]).getInt("serie"))
    }

    /**
     * The licence screen shows the device id kept in the store and the plan and expiry. Invalid
     * e-mails are refused both here and when choosing a plan.
     */
    @Test fun licencia() {
        val app = conectado()
        val pantalla = ev(app, "ir", """{"pantalla":"licencia"}""")
        assertTrue(pantalla.contains("ID: " + store["device"]) && pantalla.contains("Plan: Comandera mensual") && pantalla.contains("Vence: 2099-12-31"))
        assertTrue(ev(app, "terminalNombre", """{"nombre":" Barra 1 "}""").contains("Nombre guardado"))
        assertTrue(falla(app, "licenciaCorreo", """{"email":"sin-arroba"}""").contains("correo válido"))
        ev(app, "licenciaCorreo", """{"email":"ana@demo.example"}""")
        ev(app, "licenciaWhatsapp")
        // Only the start of the WhatsApp share URL is compared.
        assertTrue(iniciado(app).dataString!!.startsWith("https://wa.me/?text=%4c%69%63"))
        val planes = ev(app, "licenciaPlanes")
        // Takes the value of the first plan option offered on the page.
        val plan = Regex("name='tipo_plan' value='([^']+)'").find(planes)!!.groupValues[1]
        assertTrue(falla(app, "planElegir", """{"tipo_plan":"$plan","email":"x"}""").contains("correo válido"))
        assertTrue(ev(app, "planElegir", """{"tipo_plan":"$plan","email":"ana@demo.example"}""").contains("Pagar plan elegido"))
        // The chosen plan is stored with its payment link, which abrir then opens.
        val link = org.json.JSONObject(store["plan_elegido"]).getString("link_pago")
        ev(app, "abrir", """{"url":"$link"}""")
        assertEquals(link, iniciado(app).dataString)
        // After refreshing, the licence no longer allows sales, so both the tables screen and the
        // catalogue are refused.
        ev(app, "licenciaActualizar")
        assertTrue(falla(app, "ir", """{"pantalla":"mesas"}""").contains("Suscripción requerida"))
        assertTrue(falla(app, "ventaLineas").contains("Suscripción requerida"))
    }

    /**
     * Selecting table 1 opens one unfinished row for terminal 1.
     */
    @Test fun mesasConEstado() {
        val app = venta(1)
        assertEquals("1", sql("SELECT COUNT(*) FROM ventastempmesas WHERE idterminal=1 AND finalizada=0")[0])
        ev(app, "partidaGuardar", """{"codigo":"$TACO","cantidad":"2"}""")
        // Another terminal reserves table 2 directly in the database.
        sql("INSERT INTO ventastempmesas(idterminal,idempresa,idbodega,idmesa,idmesero,reservada,finalizada,inicia,idcliente) VALUES(2,1,1,2,1,1,0,NOW(),0)")
        val mesas = ev(app, "ir", """{"pantalla":"mesas"}""")
        // The tables screen shows occupied time in hours, item count and total, reserved, joined
        // and free tables.
        assertTrue(mesas.contains("Ocupada · 0 h") && mesas.contains("2 productos · Total $") && mesas.contains("Reservada"))
        assertTrue(mesas.contains("Unida a mesa 3") && mesas.contains("Libre"))
        assertTrue(falla(app, "mesaSeleccionar", """{"mesa":2}""").contains("reservada"))
        // Table 4 is not refused; the cart then names table 3, so the account opens on the table
        // it is joined to.
        ev(app, "mesaSeleccionar", """{"mesa":4}""")
        assertTrue(ev(app, "carrito").contains("Mesa 3"))
        // Table 0 is the counter, labelled with the terminal's till.
        assertTrue(ev(app, "mesaSeleccionar", """{"mesa":0}""").contains("Barra · Caja 1"))
    }

    /**
     * Diners are numbered 1 to 12; 13 is refused.
     */
    @Test fun comensales() {
        val app = venta()
        assertTrue(ev(app, "comensalElegir", """{"numero":12}""").contains("Comensal 12"))
        assertTrue(falla(app, "comensalElegir", """{"numero":13}""").contains("del 1 al 12"))
    }

    /**
     * Browses lines, models and products, switches models and photos, pages and searches a product
     * line, and refreshes the catalogue cache.
     */
    @Test fun catalogo() {
        val app = venta()
        assertTrue(ev(app, "ventaLineas").contains("BEBIDAS"))
        assertTrue(ev(app, "verLinea", """{"id":$LINEA_MODELOS}""").contains("REFRESCOS"))
        assertTrue(ev(app, "verModelo", """{"id":$MODELO,"linea":$LINEA_MODELOS}""").contains(REFRESCO_NOMBRE))
        // With models off, a line lists its products directly.
        ev(app, "usarModelos", """{"usar":false}""")
        assertTrue(ev(app, "verLinea", """{"id":$LINEA_MODELOS}""").contains(REFRESCO_NOMBRE))
        ev(app, "usarFotos", """{"usar":true}""")
        assertTrue(ev(app, "ventaContinuar").contains("<img class='photo' src='data:image/jpeg;base64,"))
        ev(app, "verLinea", """{"id":$LINEA_PAGINAS}""")
        // The same page number gives the same page, and different numbers give different products.
        val primera = ev(app, "filtrar", """{"pagina":1}""")
        val segunda = ev(app, "filtrar", """{"pagina":2}""")
        assertTrue(primera.contains("verProductoVenta") && segunda.contains("verProductoVenta") && primera != segunda)
        assertEquals(primera, ev(app, "filtrar", """{"pagina":1}"""))
        assertTrue(ev(app, "filtrar", """{"buscar":"$TACO","pagina":1}""").contains(TACO_NOMBRE))
        // The search form, sent from a later page, starts its results at the first page.
        val formulario = ev(app, "filtrar", """{"buscar":"","pagina":2}""").substringAfter("<form data-action='filtrar'>").substringBefore("</form>")
        // Collects the form's named fields, hidden paging included, and overrides buscar with the
        // barcode.
        val busqueda = Regex("name='(\\w+)' value='([^']*)'").findAll(formulario).associate { it.groupValues[1] to it.groupValues[2] } + ("buscar" to TACO)
        assertTrue(ev(app, "filtrar", JSONObject(busqueda).toString()).contains(TACO_NOMBRE))
        // An unrelated file in the catalogue cache folder must be deleted by the refresh.
        val cache = java.io.File(app.cacheDir, "catalogo")
        val vieja = java.io.File(cache, "copia-vieja").apply { writeText("[]") }
        assertTrue(ev(app, "catalogoActualizar").contains(TACO_NOMBRE))
        assertFalse(vieja.exists())
    }

    /**
     * The scanned barcode opens the add-item form for that product.
     */
    @Test fun escanearProducto() {
        val app = venta()
        ev(app, "escanear")
        val pedido = shadowOf(app).nextStartedActivityForResult
        shadowOf(app).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", TACO))
        assertTrue(pagina(app).contains("Agregar partida") && pagina(app).contains(TACO_NOMBRE))
    }

    /**
     * Zero quantities, fractions of a piece product and disabled products are refused. A
     * fractional quantity of a product allowed it is saved, with the trimmed note and the diner.
     */
    @Test fun agregarPartida() {
        val app = venta()
        assertTrue(falla(app, "partidaGuardar", """{"codigo":"$TACO","cantidad":"0"}""").contains("mayor a cero"))
        assertTrue(falla(app, "partidaGuardar", """{"codigo":"$TACO","cantidad":"1.5"}""").contains("piezas enteras"))
        assertTrue(falla(app, "partidaGuardar", """{"codigo":"$DESACTIVADO","cantidad":"1"}""").contains("Producto desactivado"))
        assertTrue(ev(app, "partidaGuardar", """{"codigo":"$CARNE","cantidad":"1.5","nota":" sin sal ","comensal":"3"}""").contains("Partida guardada"))
        val cuenta = ev(app, "carrito")
        // Quantities come back with four decimals, as the database keeps them.
        assertTrue(cuenta.contains("sin sal") && cuenta.contains("Comensal 3 · 1.5000 ×"))
    }

    /**
     * Edits one item through sum, subtract, serve and note, then as another employee needs
     * authorization to change or cancel it.
     */
    @Test fun cuenta() {
        val app = venta()
        ev(app, "partidaGuardar", """{"codigo":"$TACO","cantidad":"2"}""")
        val id = sql("SELECT id FROM ventastemp")[0]
        ev(app, "partidaCambiar", """{"id":$id,"modo":"sumar"}""")
        // The database returns DECIMAL as text, so 2 plus 1 reads "3.0000".
        assertEquals("3.0000", sql("SELECT cantidad FROM ventastemp")[0])
        assertTrue(ev(app, "partidaCambiar", """{"id":$id,"modo":"restar"}""").contains("value='2.0000'"))
        // The logged-in employee saves without an authorizing PIN or reason.
        ev(app, "partidaCantidadGuardar", """{"i":"$id","cantidad":"2","clave":"","motivo":""}""")
        assertTrue(ev(app, "partidaServir", """{"id":$id,"servido":true}""").contains("Servido"))
        assertFalse(ev(app, "partidaServir", """{"id":$id,"servido":false}""").contains("Volver a pendiente"))
        assertTrue(ev(app, "partidaNota", """{"id":$id}""").contains("Nota del producto"))
        assertTrue(ev(app, "partidaNotaGuardar", """{"i":"$id","nota":"bien dorado"}""").contains("bien dorado"))
        ev(app, "salir")
        ev(app, "login", """{"pin":"5678"}""")
        ev(app, "mesaSeleccionar", """{"mesa":1}""")
        // With the 5678 employee, changing the quantity asks for authorization, and PIN 1234 gives
        // it.
        assertTrue(falla(app, "partidaCantidadGuardar", """{"i":"$id","cantidad":"1"}""").contains("requiere autorización"))
        ev(app, "partidaCantidadGuardar", """{"i":"$id","cantidad":"1","clave":"1234"}""")
        assertTrue(ev(app, "partidaCambiar", """{"id":$id,"modo":"eliminar"}""").contains("¿Eliminar esta partida"))
        // Setting the quantity to 0 cancels the item and requires a reason.
        assertTrue(falla(app, "partidaCantidadGuardar", """{"i":"$id","cantidad":"0","clave":"1234"}""").contains("motivo de cancelación"))
        ev(app, "partidaCantidadGuardar", """{"i":"$id","cantidad":"0","clave":"1234","motivo":"cliente se fue"}""")
        assertEquals("0", sql("SELECT COUNT(*) FROM ventastemp")[0])
        // The log row for the cancellation records 1 as quienautoriza.
        assertEquals("1", sql("SELECT quienautoriza FROM master WHERE memo LIKE 'cliente se fue%'")[0])
        ev(app, "partidaGuardar", """{"codigo":"$TACO","cantidad":"1"}""")
        val otra = sql("SELECT id FROM ventastemp")[0]
        // The item is removed behind the app's back, so serving it must fail.
        sql("DELETE FROM ventastemp")
        assertTrue(falla(app, "partidaServir", """{"id":$otra,"servido":true}""").contains("ya no pertenece"))
    }

    /**
     * Atrás and the system back button both return to the menu. An unknown screen or action fails,
     * and closing asks first and then finishes the activity.
     */
    @Test fun navegacionYCierre() {
        val app = conectado()
        ev(app, "ir", """{"pantalla":"terminal"}""")
        assertTrue(ev(app, "atras").contains("Restaurante Demo"))
        assertTrue(ev(app, "ir", """{"pantalla":"licencia"}""").contains("Licencia NorneLiaComandera"))
        app.onBackPressed()
        assertTrue(pagina(app).contains("Restaurante Demo"))
        falla(app, "ir", """{"pantalla":"secreta"}""")
        assertTrue(falla(app, "noExiste").contains("Acción no reconocida"))
        assertTrue(ev(app, "cerrarApp").contains("¿Deseas cerrar la aplicación?"))
        ev(app, "cerrarAppConfirmado")
        assertTrue(app.isFinishing)
    }

    @Test fun migracionDelAppAnterior() {
        // Each field of the old connection line is Base64 text, and the fields are joined with
        // "|".
        fun b(v: String) = Base64.getEncoder().encodeToString(v.toByteArray())
        val linea = listOf("viejo", "LOCAL", "0", "Anterior", "127.0.0.1", "3306", "root", "", "nornelia").joinToString("|") { b(it) }
        Anfitrion.licenciaAnterior()
        Anfitrion.anteriores("conexiones_moviles_txt_v2" to linea, "conexion_actual_id" to "viejo", "terminal_caja" to "2",
            "empleado_id" to "2", "chat_usuario" to "Ana@Correo.example", "chat_clave" to "x", "nornelia_movil_id_dispositivo" to "disp-1",
            "nornelia_movil_email_cliente" to "ana@demo.example")
        val app = Anfitrion.abrir()
        // Start resumes as the old employee on the old till, copies the device id, a chat owner
        // and the active licence.
        assertTrue(pagina(app).contains("BETO") && pagina(app).contains("Caja 2"))
        assertEquals("disp-1", store["device"])
        assertEquals("ana@servidor.example", store["legacy_chat_owner"])
        assertTrue(org.json.JSONObject(store["license"]).getBoolean("activa"))
        // With profiles wiped, a second start does not import the old connection again.
        store["profiles"] = ""
        Anfitrion.abrir()
        assertEquals("", store["profiles"])
    }

    /**
     * An old connection line with only two fields is not migrated. The migration stays unmarked
     * and the old preference is left as it was.
     */
    @Test fun migracionIncompletaConservaLoAnterior() {
        Anfitrion.anteriores("conexiones_moviles_txt_v2" to "YQ==|Yg==")
        val app = Anfitrion.abrir()
        assertTrue(pagina(app).contains("Conexiones"))
        assertEquals("", store["legacy_migrated"])
        assertEquals("YQ==|Yg==", RuntimeEnvironment.getApplication().getSharedPreferences("preferencias_anteriores", Context.MODE_PRIVATE).getString("conexiones_moviles_txt_v2", ""))
    }

    /**
     * Barcodes, names and catalogue ids of the demo data that the tests rely on.
     */
    companion object {
        const val TACO = "7501000000028"
        const val TACO_NOMBRE = "TACO AL PASTOR"
        const val CARNE = "7501000000035"
        const val DESACTIVADO = "7501000000042"
        const val REFRESCO_NOMBRE = "REFRESCO DE COLA"
        const val LINEA_MODELOS = 1
        const val MODELO = 1
        const val LINEA_PAGINAS = 2
    }
}
