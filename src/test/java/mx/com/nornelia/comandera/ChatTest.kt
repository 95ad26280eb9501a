package mx.com.nornelia.comandera

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.net.InetAddress
import java.util.UUID
import mx.com.nornelia.comandera.Anfitrion.call
import mx.com.nornelia.comandera.Anfitrion.evento
import mx.com.nornelia.comandera.Anfitrion.pagina
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqregister.AccountManager
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Localpart
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chat, the kitchen ticket and shared files against the XMPP stand-in and the file server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Every client opened by contacto, so cerrar can disconnect each one after a test, even one
     * that failed partway.
     */
    private val peers = mutableListOf<XMPPTCPConnection>()

    @After fun cerrar() = peers.forEach { it.disconnect() }

    /** Another person's chat client, on its own new account. */
    private fun contacto(usuario: String): XMPPTCPConnection {
        // The security mode is required, so the client must negotiate TLS before logging in.
        val config = XMPPTCPConnectionConfiguration.builder().setXmppDomain("servidor.example").setHostAddress(InetAddress.getByName("127.0.0.1"))
            .setUsernameAndPassword(usuario, "clave-$usuario").setSecurityMode(ConnectionConfiguration.SecurityMode.required).build()
        return XMPPTCPConnection(config).apply {
            connect()
            // Lets AccountManager create accounts over a connection that Smack would otherwise
            // treat as insecure for that step.
            AccountManager.sensitiveOperationOverInsecureConnectionDefault(true)
            // The account is created before login, so each call needs a user name not yet used;
            // unico supplies one.
            AccountManager.getInstance(this).createAccount(Localpart.from(usuario), "clave-$usuario")
            login()
            peers += this
        }
    }

    /**
     * Polls every 100 ms for up to 20 seconds and then fails with "tiempo agotado". XMPP traffic
     * reaches the app asynchronously, so checks cannot follow a send directly.
     */
    private fun esperar(condicion: () -> Boolean) {
        val limite = System.currentTimeMillis() + 20_000
        while (!condicion()) { check(System.currentTimeMillis() < limite) { "tiempo agotado" }; Thread.sleep(100) }
    }

    /**
     * "u" plus the first 8 UUID characters, for example "u1a2b3c4d", so runs never collide on the
     * shared server.
     */
    private fun unico() = "u" + UUID.randomUUID().toString().take(8)

    @Test fun chatCompleto() {
        val ana = unico()
        Anfitrion.anteriores("chat_usuario" to "$ana@correo.example")
        val app = Anfitrion.abrir()
        // An older chat database with one message from 'viejo/pc' is written before connecting.
        // The history is later read under the bare "viejo".
        val viejo = SQLiteDatabase.openOrCreateDatabase(File(app.filesDir, "chat.db3"), null)
        viejo.execSQL("CREATE TABLE ChatMessage(Id INTEGER, Contact TEXT, Body TEXT, IsMio INTEGER, Timestamp TEXT, Tipo INTEGER, AttachmentUrl TEXT, AttachmentName TEXT, MimeType TEXT, AttachmentSize TEXT, LocalPath TEXT)")
        viejo.execSQL("CREATE TABLE Contact(Jid TEXT, PendingIn INTEGER)")
        viejo.execSQL("INSERT INTO ChatMessage VALUES(1,'viejo/pc','hola de antes',0,'621355968010000000',0,'','','','','')")
        viejo.close()
        // crear true asks the app to create the account; "{}" is the success answer.
        assertEquals("{}", call(app, "chatConectar", """{"usuario":"$ana","clave":"secreta","crear":true}"""))
        assertTrue(call(app, "chatHistorial", """{"jid":"viejo"}""").contains("hola de antes"))
        val beto = contacto(unico())
        val betoJid = beto.user.asBareJid().toString()
        val anaJid = JidCreate.entityBareFrom("$ana@servidor.example")
        beto.sendStanza(Presence(Presence.Type.subscribe).apply { to = anaJid })
        // Waiting for each request before the next one makes sure both requests are pending before
        // they are answered.
        esperar { call(app, "chatSolicitudes").contains(betoJid) }
        val carla = contacto(unico())
        val carlaJid = carla.user.asBareJid().toString()
        carla.sendStanza(Presence(Presence.Type.subscribe).apply { to = anaJid })
        esperar { call(app, "chatSolicitudes").contains(carlaJid) }
        call(app, "chatSuscripcion", """{"jid":"$betoJid","aceptar":true}""")
        call(app, "chatSuscripcion", """{"jid":"$carlaJid","aceptar":false}""")
        // After accepting Beto and rejecting Carla, no requests remain and only Beto is listed as
        // a contact.
        assertEquals("[]", call(app, "chatSolicitudes"))
        assertTrue(call(app, "chatContactos").let { it.contains(betoJid) && !it.contains(carlaJid) })
        beto.sendStanza(Message(anaJid, Message.Type.chat).apply { body = "hola ana" })
        val avisos = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // An incoming message must raise a notification with its text. Contacts then show one
        // unread message, and reading the history clears that count.
        esperar { avisos.allNotifications.any { it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString() == "hola ana" } }
        assertTrue(call(app, "chatContactos").contains("\"nuevos\":1"))
        assertTrue(call(app, "chatHistorial", """{"jid":"$betoJid"}""").contains("hola ana"))
        assertTrue(!call(app, "chatContactos").contains("\"nuevos\""))
        val recibidos = mutableListOf<String>()
        beto.addAsyncStanzaListener({ (it as Message).body?.let(recibidos::add) }, { it is Message })
        // The sent message's id is reused for Beto's delivery receipt and for attaching a
        // downloaded file.
        val id = JSONObject(call(app, "chatEnviar", """{"jid":"$betoJid","texto":"que tal"}""")).getString("id")
        esperar { "que tal" in recibidos && call(app, "chatHistorial", """{"jid":"$betoJid"}""").contains("Enviado") }
        beto.sendStanza(Message(anaJid).apply { addExtension(DeliveryReceipt(id)) })
        // The status in the history moves from "Enviado" to "Entregado" once a receipt with that
        // id arrives.
        esperar { call(app, "chatHistorial", """{"jid":"$betoJid"}""").contains("Entregado") }
        val foto = java.util.Base64.getEncoder().encodeToString(byteArrayOf(-1, -40, -1, 1, 2, 3))
        call(app, "chatPerfil", """{"nombre":"Ana Demo","foto":"$foto"}""")
        assertEquals(JSONObject().put("nombre", "Ana Demo").put("foto", foto).toString(), call(app, "chatPerfilLeer"))
        archivos(app, betoJid, id)
        // The archivos step has already run, so clearing also covers a history that holds a file.
        call(app, "chatLimpiar", """{"jid":"$betoJid"}""")
        assertEquals("[]", call(app, "chatHistorial", """{"jid":"$betoJid"}"""))
        // A name without a domain is stored under servidor.example.
        call(app, "chatAgregar", """{"jid":"otro","nombre":"Otro"}""")
        assertTrue(call(app, "chatContactos").contains("otro@servidor.example"))
        call(app, "chatQuitar", """{"jid":"otro"}""")
        assertTrue(!call(app, "chatContactos").contains("otro@servidor.example"))
        call(app, "chatSalir")
        // SecureStore gives "" for a missing key, so signing out leaves no stored chat user.
        assertEquals("", SecureStore(app)["chat_user"])
    }

    /** A local file opened through the FileProvider; a picked file uploaded, discarded; a link downloaded onto its message. */
    private fun archivos(app: MainActivity, jid: String, mensaje: String) {
        val local = File(app.filesDir, "nota.txt").apply { writeText("pedido 12") }
        val token = JSONObject(call(app, "archivoLocal", """{"ruta":"${local.path}"}""")).getString("token")
        // Only a path under the app's files gets a token; /etc/hostname gets "".
        assertEquals("", JSONObject(call(app, "archivoLocal", """{"ruta":"/etc/hostname"}""")).getString("token"))
        call(app, "archivoAbrir", """{"token":"$token"}""")
        assertEquals("content://mx.com.nornelia.comandera.archivos/archivos/nota.txt", shadowOf(app).nextStartedActivity.dataString)
        // Picking starts ACTION_OPEN_DOCUMENT. The result reaches the page through a call to
        // archivoElegido(json), which is read back from the last evaluated script.
        call(app, "archivoElegir", """{"jid":"$jid","owner":"yo"}""")
        val pedido = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
        shadowOf(app).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://mx.com.nornelia.comandera.archivos/archivos/nota.txt")))
        val elegido = JSONObject(shadowOf(app.web).lastEvaluatedJavascript.substringAfter("archivoElegido(").removeSuffix(")"))
        assertEquals("nota.txt", elegido.getString("nombre"))
        val subido = JSONObject(call(app, "archivoSubir", """{"token":"${elegido.getString("token")}"}"""))
        assertTrue(subido.getString("url").startsWith("https://archivos.example/"))
        val descarga = JSONObject(call(app, "archivoDescargar", """{"id":"$mensaje","url":"${subido.getString("url")}","nombre":"nota 1.txt"}"""))
        assertEquals("pedido 12", File(descarga.getString("ruta")).readText())
        // JSONArray.toString writes "/" as "\/", so the path is escaped the same way before
        // searching for it.
        assertTrue(JSONArray(call(app, "chatHistorial", """{"jid":"$jid"}""")).toString().contains(descarga.getString("ruta").replace("/", "\\/")))
        call(app, "archivoElegir", """{"jid":"$jid","owner":"yo"}""")
        // A second file is picked and then discarded; uploading with its token must then ask for
        // the file again.
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(local)))
        val otro = JSONObject(shadowOf(app.web).lastEvaluatedJavascript.substringAfter("archivoElegido(").removeSuffix(")")).getString("token")
        call(app, "archivoDescartar", """{"token":"$otro"}""")
        assertTrue(call(app, "archivoSubir", """{"token":"$otro"}""").contains("Selecciona nuevamente el archivo"))
    }

    @Test fun comandaACocina() {
        Anfitrion.ventasVacias()
        Anfitrion.licenciaAnterior()
        val app = Anfitrion.abrir()
        evento(app, "conexionGuardar", """{"descripcion":"Local","tipo":"LOCAL","host":"127.0.0.1","puerto":"3306","usuario":"root","clave":"","baseDatos":"nornelia"}""")
        evento(app, "login", """{"pin":"1234"}""")
        evento(app, "mesaSeleccionar", """{"mesa":1}""")
        evento(app, "partidaGuardar", """{"codigo":"${AppTest.TACO}","cantidad":"2"}""")
        val form = evento(app, "cocina")
        assertTrue(form.contains("Se imprimirán los productos pendientes de la mesa 1"))
        // The form's hidden id must go back with cocinaEnviar.
        val id = Regex("name='id' value='([^']+)'").find(form)!!.groupValues[1]
        assertTrue(evento(app, "cocinaEnviar", """{"id":"$id","modo":"pendientes"}""").contains("Solicitud enviada"))
        // The result reaches the page later; this first path prints, and no chat user is signed
        // in.
        esperar { pagina(app).contains("Comanda enviada") }
        assertTrue(pagina(app).contains("Comanda impresa"))
        assertEquals("", SecureStore(app)["chat_user"])
        assertTrue(evento(app, "impresionConsultar").contains("Comanda enviada"))
        assertTrue(evento(app, "cocina").contains("Enviar a cocina"))
        val callada = contacto(unico())
        val pedidos = java.util.concurrent.LinkedBlockingQueue<String>()
        callada.addAsyncStanzaListener({ (it as Message).body?.let(pedidos::add) }, { it is Message })
        // Cash box 2 gets callada's local part as loginchat, and the terminal is moved to box 2,
        // so the next ticket goes over chat.
        Anfitrion.sql("UPDATE generalescaja SET loginchat='${callada.user.localpart}' WHERE nocaja=2")
        evento(app, "terminalGuardar", """{"empresa":"1","bodega":"1","caja":"2","serie":"1"}""")
        evento(app, "mesaSeleccionar", """{"mesa":1}""")
        evento(app, "cocina")
        assertTrue(evento(app, "cocinaEnviar", "{}").contains("Solicitud enviada"))
        val pendiente = JSONObject(call(app, "printStatus", "{}")).getString("id")
        // The body is "#ec-comanda-directa:" followed by JSON. Its id matches printStatus, firma
        // is 64 hex digits, and destino is callada's bare JID.
        val pedido = JSONObject(pedidos.poll(20, java.util.concurrent.TimeUnit.SECONDS)!!.removePrefix("#ec-comanda-directa:"))
        assertEquals(pendiente, pedido.getString("id"))
        assertTrue(pedido.getString("firma").matches(Regex("[0-9a-f]{64}")) && pedido.getString("remitente").endsWith("@servidor.example"))
        assertEquals(callada.user.asBareJid().toString(), pedido.getString("destino"))
        assertTrue(evento(app, "cocina").contains("Esperando la respuesta de la computadora"))
        // Sending again while no answer has come keeps the same pending id.
        assertTrue(evento(app, "cocinaEnviar", "{}").contains("Solicitud enviada"))
        assertEquals(pendiente, JSONObject(call(app, "printStatus", "{}")).getString("id"))
    }
}
