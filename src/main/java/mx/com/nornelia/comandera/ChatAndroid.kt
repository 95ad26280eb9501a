/*
 * Keeps an XMPP chat session for one account over TLS and stores its messages and incoming contact
 * requests in a local SQLite database, with every row keyed by the logged-in owner. `connect`
 * opens and authenticates the connection, registers the receipt, message and presence listeners,
 * and runs a one-time import from an older local chat database. The public methods that query or
 * change chat data first call `requireConnection`, which reconnects with the saved personal
 * credentials when offline. Print requests travel as chat messages and wait up to 45 seconds for a
 * prefixed JSON reply from the same contact. Results are then handed to `onPrintResult` and kept
 * for `printStatus`.
 */
package mx.com.nornelia.comandera

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.android.AndroidSmackInitializer
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqregister.AccountManager
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.json.JSONArray
import org.json.JSONObject
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Localpart

/**
 * `changed` is called after incoming messages, delivery receipts and subscription requests alter
 * the local tables, so the caller can refresh its views.
 */
internal class ChatAndroid(context: Context, private val store: SecureStore, private val changed: () -> Unit) {
  private val app = context.applicationContext
  /**
   * Schema version 2. Both tables carry `owner`, so several accounts can share one file without
   * seeing each other's rows.
   */
  private val local = object : SQLiteOpenHelper(app, "nornelia_chat.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
      // The primary key (owner,id) makes inserts with CONFLICT_IGNORE drop a repeated message id
      // instead of duplicating it.
      db.execSQL("CREATE TABLE mensajes(owner TEXT NOT NULL,jid TEXT NOT NULL,id TEXT NOT NULL,cuerpo TEXT NOT NULL,propio INTEGER NOT NULL,fecha TEXT NOT NULL,estado TEXT NOT NULL,leido INTEGER NOT NULL DEFAULT 0,ruta_local TEXT NOT NULL DEFAULT '',PRIMARY KEY(owner,id))")
      db.execSQL("CREATE INDEX mensajes_jid ON mensajes(owner,jid,fecha)")
      db.execSQL("CREATE TABLE solicitudes(owner TEXT NOT NULL,jid TEXT NOT NULL,PRIMARY KEY(owner,jid))")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
      // Databases created at version 1 lack `ruta_local`. The empty default keeps old rows valid
      // under NOT NULL.
      if (oldVersion < 2) db.execSQL("ALTER TABLE mensajes ADD COLUMN ruta_local TEXT NOT NULL DEFAULT ''")
    }
  }
  /**
   * The listeners compare against this field, so callbacks from a replaced or disconnected
   * connection do nothing.
   */
  private var connection: XMPPTCPConnection? = null
  private val printTimer = Executors.newSingleThreadScheduledExecutor()
  /**
   * Finished print results by request id. `requestPrint` removes one existing key before adding
   * once ten are held.
   */
  private val printResults = ConcurrentHashMap<String, JSONObject>()
  var onPrintResult: ((JSONObject) -> Unit)? = null
  /**
   * Pending print requests: id mapped to the target bare JID and the future that its reply, its
   * timeout or a send failure completes.
   */
  private val printReplies = ConcurrentHashMap<String, Pair<String, CompletableFuture<JSONObject>>>()
  /**
   * Lower-cased bare JID of the logged-in user. It scopes every query and is empty before login
   * and after logout.
   */
  private var owner = ""
  val online: Boolean get() = connection?.isAuthenticated == true
  private fun jid(value: String): EntityBareJid = JidCreate.entityBareFrom(if ('@' in value) value.trim() else "${value.trim()}@servidor.example")
  @Synchronized fun connect(usuario: String, password: String, crear: Boolean = false) {
    require(usuario.matches(Regex("[a-zA-Z0-9_.-]{1,100}"))) { "Usuario de chat inválido; escribe el nombre sin @servidor.example" }
    // An authenticated session for the same user is reused, and only the legacy import is retried.
    if (online && owner == "${usuario.lowercase()}@servidor.example") { migrateLegacy(); return }
    connection?.disconnect()
    AndroidSmackInitializer.initialize(app)
    // TLS is required and each connection gets a random resource, so two devices on one account do
    // not replace each other's session.
    val config = XMPPTCPConnectionConfiguration.builder().setXmppDomain("servidor.example").setHost("servidor.example").setPort(5222)
      .setUsernameAndPassword(usuario, password).setResource("NorneLia-${UUID.randomUUID()}")
      .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setConnectTimeout(15000).build()
    val current = XMPPTCPConnection(config)
    connection = current
    current.replyTimeout = 20_000
    current.connect()
    // Registration runs only over TLS. A conflict error means the account already exists, and
    // login then proceeds with the given password.
    if (crear) {
      require(current.isSecureConnection) { "El chat requiere TLS" }
      try { AccountManager.getInstance(current).createAccount(Localpart.from(usuario), password) }
      catch (error: XMPPException.XMPPErrorException) { if (error.stanzaError.condition != StanzaError.Condition.conflict) throw error }
    }
    current.login()
    // `owner` is set only after login succeeds, because the import and the listeners below depend
    // on it.
    owner = "${usuario.lowercase()}@servidor.example"
    // The generated communication account is not saved as the personal one.
    if (usuario != store["communication_user"]) {
      store["chat_user"] = usuario
      store["chat_password"] = password
    }
    // The import needs `owner` and runs before listeners exist, so imported rows are in place
    // before new messages arrive.
    migrateLegacy()
    ReconnectionManager.getInstanceFor(current).enableAutomaticReconnection()
    // In manual mode the roster does not answer subscribe presences itself. The presence listener
    // stores them as requests for `subscription` to answer.
    Roster.getInstanceFor(current).subscriptionMode = Roster.SubscriptionMode.manual
    DeliveryReceiptManager.getInstanceFor(current).apply {
      autoReceiptMode = DeliveryReceiptManager.AutoReceiptMode.ifIsSubscribed
      // The row changes to Entregado only when owner, receipt id and the sender's bare JID all
      // match the sent message.
      addReceiptReceivedListener { from, _, receiptId, _ -> if (connection === current && owner == "${usuario.lowercase()}@servidor.example") { local.writableDatabase.update("mensajes", ContentValues().apply { put("estado", "Entregado") }, "owner=? AND id=? AND jid=?", arrayOf(owner, receiptId, from.asBareJid().toString())); changed() } }
    }
    // Only message stanzas reach this listener. Messages without a body or sender are ignored.
    current.addAsyncStanzaListener({ stanza ->
      if (connection !== current || owner != "${usuario.lowercase()}@servidor.example") return@addAsyncStanzaListener
      val message = stanza as Message
      val body = message.body ?: return@addAsyncStanzaListener
      val contact = message.from?.asBareJid()?.toString() ?: return@addAsyncStanzaListener
      // Replies to print requests complete the pending request from the same contact and are not stored
      if (body.startsWith("#ec-comanda-respuesta:")) {
        runCatching {
          val response = JSONObject(body.removePrefix("#ec-comanda-respuesta:"))
          printReplies[response.optString("id")]?.takeIf { it.first == contact }?.second?.complete(response)
        }
        return@addAsyncStanzaListener
      }
      // Without a stanza id a random one is used, so such messages are never merged by the primary
      // key.
      val id = message.stanzaId ?: UUID.randomUUID().toString()
      save(contact, id, body, false, "Recibido")
      // For the notification, a JSON body shows `Texto`, or else `Nombre`, or else "Archivo". A
      // body that is not JSON is shown as is. For example, {"Nombre":"menu.pdf"} shows menu.pdf.
      val plain = runCatching { JSONObject(body).let { it.optString("Texto").ifEmpty { it.optString("Nombre", "Archivo") } } }.getOrDefault(body)
      Push.show(app, contact, contact, plain, id)
      changed()
    }, StanzaTypeFilter.MESSAGE)
    current.addAsyncStanzaListener({ stanza ->
      if (connection !== current || owner != "${usuario.lowercase()}@servidor.example") return@addAsyncStanzaListener
      stanza as Presence
      val from = stanza.from?.asBareJid()?.toString() ?: return@addAsyncStanzaListener
      // Only subscribe presences are stored. A repeated request from the same JID is ignored by
      // the (owner,jid) key.
      if (stanza.type == Presence.Type.subscribe) {
        local.writableDatabase.insertWithOnConflict("solicitudes", null, ContentValues().apply { put("owner", owner); put("jid", from) }, SQLiteDatabase.CONFLICT_IGNORE)
        changed()
      }
    }, StanzaTypeFilter.PRESENCE)
  }
  /**
   * Always returns at once with `pendiente` true. The final result arrives through `onPrintResult`
   * and `printStatus`.
   */
  fun requestPrint(to: String, text: String, id: String): JSONObject {
    // Only one print request may be in flight. While any is pending, a new call returns that
    // request's id and sends nothing.
    printReplies.entries.firstOrNull()?.let { return JSONObject().put("pendiente", true).put("id", it.key) }
    val target = jid(to)
    val pending = CompletableFuture<JSONObject>()
    // Rejects an id that is already pending before a second timer or message is created.
    require(printReplies.putIfAbsent(id, target.toString() to pending) == null) { "Esta solicitud ya se está enviando" }
    // After 45 seconds without a reply the request completes as failed. `complete` ignores any
    // later reply or failure.
    val timeout = printTimer.schedule({ pending.complete(JSONObject().put("id", id).put("ok", false).put("mensaje", "La computadora no confirmó la comanda. Verifica que NorneLia esté abierto, actualizado y con el chat conectado. Revisa los tickets antes de volver a imprimir.")) }, 45, TimeUnit.SECONDS)
    // Runs once for whichever completion wins: it cancels the timer, frees the pending slot,
    // records the result and notifies the listener.
    pending.whenComplete { response, _ -> timeout.cancel(false); printReplies.remove(id); val result = response ?: JSONObject().put("id", id).put("ok", false).put("mensaje", "Se interrumpió la comunicación. Revisa los tickets antes de volver a imprimir."); if (printResults.size >= 10) printResults.keys.firstOrNull()?.let(printResults::remove); printResults[id] = result; onPrintResult?.invoke(result) }
    return try {
      val current = requireConnection()
      current.sendStanza(Message(target, Message.Type.chat).apply { stanzaId = id; body = text })
      JSONObject().put("pendiente", true).put("id", id)
    } catch (_: Exception) { pending.complete(JSONObject().put("id", id).put("ok", false).put("mensaje", "No se pudo enviar la solicitud a la computadora. Comprueba la conexión.")); JSONObject().put("pendiente", true).put("id", id) }
  }
  /**
   * A stored result for the id comes first, then any request still pending, then `pendiente`
   * false.
   */
  fun printStatus(id: String): JSONObject = (if (id.isBlank()) null else printResults[id])?.let { JSONObject(it.toString()) }
    ?: printReplies.entries.firstOrNull()?.let { JSONObject().put("pendiente", true).put("id", it.key) }
    ?: JSONObject().put("pendiente", false)

  /**
   * Returns the lower-cased personal user when one is saved. Otherwise it creates or reuses a
   * generated account.
   */
  @Synchronized fun ensureCommunication(): String {
    val savedUser = store["chat_user"]
    val savedPassword = store["chat_password"]
    if (savedUser.isNotBlank() && savedPassword.isNotBlank()) { if (!online) connect(savedUser, savedPassword); return savedUser.lowercase() }
    var user = store["communication_user"]
    var password = store["communication_password"]
    if (user.isBlank() || password.isBlank()) {
      // Generated user: "cel" plus 32 hex digits. Password: 32 random bytes, giving 44 Base64
      // characters.
      user = "cel${UUID.randomUUID().toString().replace("-", "")}"
      val randomBytes = ByteArray(32).also(SecureRandom()::nextBytes)
      password = Base64.getEncoder().encodeToString(randomBytes)
      store["communication_user"] = user
      store["communication_password"] = password
    }
    // Registration is requested until the flag is set. A failure in `connect` leaves the flag
    // unset, so the next call tries creating the account again.
    connect(user, password, store["communication_registered"] != "1")
    store["communication_registered"] = "1"
    return user
  }
  private fun requireConnection(): XMPPTCPConnection {
    // Reconnects only with the personal credentials and throws IllegalArgumentException when none
    // are saved.
    if (!online) { val user = store["chat_user"]; val password = store["chat_password"]; require(user.isNotEmpty() && password.isNotEmpty()) { "Configura tu cuenta de Chat NorneLia" }; connect(user, password) }
    return connection!!
  }
  private fun save(jid: String, id: String, body: String, mine: Boolean, state: String) {
    // Own messages are stored as read and received ones as unread. `fecha` is a local ISO
    // date-time string, so sorting by text sorts by time.
    local.writableDatabase.insertWithOnConflict("mensajes", null, ContentValues().apply { put("owner", owner); put("jid", jid); put("id", id); put("cuerpo", body); put("propio", if (mine) 1 else 0); put("fecha", LocalDateTime.now().toString()); put("estado", state); put("leido", if (mine) 1 else 0) }, SQLiteDatabase.CONFLICT_IGNORE)
  }
  /**
   * The row is written as Enviando before sending, then changes to Enviado or Error. The receipt
   * listener may later set Entregado.
   */
  fun send(to: String, text: String): String {
    val current = requireConnection()
    require(text.isNotBlank())
    val target = jid(to)
    val id = UUID.randomUUID().toString()
    val message = Message(target, Message.Type.chat).apply { stanzaId = id; body = text }
    DeliveryReceiptManager.addDeliveryReceiptRequest(message)
    save(target.toString(), id, text, true, "Enviando")
    try { current.sendStanza(message); local.writableDatabase.update("mensajes", ContentValues().apply { put("estado", "Enviado") }, "owner=? AND id=?", arrayOf(owner, id)); return id }
    catch (error: Exception) { local.writableDatabase.update("mensajes", ContentValues().apply { put("estado", "Error") }, "owner=? AND id=?", arrayOf(owner, id)); throw error }
  }
  /**
   * Roster entries are merged with unread counts. A JID with unread messages but no roster entry
   * is added with its JID as name.
   */
  fun contacts(): JSONArray {
    val roster = Roster.getInstanceFor(requireConnection())
    // Blocks until the roster is loaded, so presence and entries are current.
    roster.reloadAndWait()
    val values = roster.entries.map { JSONObject().put("jid", it.jid.toString()).put("nombre", it.name ?: it.jid.localpartOrNull?.toString().orEmpty()).put("estado", if (roster.getPresence(it.jid).isAvailable) "En línea" else "Desconectado").put("suscripcion", it.type.toString()) }.toMutableList()
    local.readableDatabase.rawQuery("SELECT jid,COUNT(*) AS nuevos FROM mensajes WHERE owner=? AND leido=0 GROUP BY jid", arrayOf(owner)).use { while (it.moveToNext()) values.firstOrNull { value -> value.optString("jid") == it.getString(0) }?.put("nuevos", it.getInt(1)) ?: values.add(JSONObject().put("jid", it.getString(0)).put("nombre", it.getString(0)).put("nuevos", it.getInt(1))) }
    return JSONArray(values)
  }
  /**
   * Returns the conversation sorted by date and then id, and marks every message from that contact
   * as read after reading it.
   */
  fun history(to: String): JSONArray {
    requireConnection()
    val target = jid(to).toString()
    val result = JSONArray()
    local.readableDatabase.rawQuery("SELECT id,cuerpo,propio,fecha,estado,ruta_local FROM mensajes WHERE owner=? AND jid=? ORDER BY fecha,id", arrayOf(owner, target)).use { while (it.moveToNext()) result.put(JSONObject().put("id", it.getString(0)).put("cuerpo", it.getString(1)).put("propio", it.getInt(2)).put("fecha", it.getString(3)).put("estado", it.getString(4)).put("ruta_local", it.getString(5))) }
    local.writableDatabase.update("mensajes", ContentValues().apply { put("leido", 1) }, "owner=? AND jid=?", arrayOf(owner, target))
    return result
  }
  fun requests(): JSONArray { requireConnection(); val result = JSONArray(); local.readableDatabase.rawQuery("SELECT jid FROM solicitudes WHERE owner=?", arrayOf(owner)).use { while (it.moveToNext()) result.put(JSONObject().put("jid", it.getString(0))) }; return result }
  fun add(to: String, name: String) { Roster.getInstanceFor(requireConnection()).createEntry(jid(to), name, null) }
  fun remove(to: String) { val roster = Roster.getInstanceFor(requireConnection()); roster.getEntry(jid(to))?.let(roster::removeEntry) }
  /**
   * Accepting sends subscribed and adds a roster entry named by the localpart. Either answer
   * deletes the stored request.
   */
  fun subscription(to: String, accept: Boolean) { val current = requireConnection(); current.sendStanza(Presence(if (accept) Presence.Type.subscribed else Presence.Type.unsubscribed).apply { this.to = jid(to) }); if (accept) add(to, to.substringBefore('@')); local.writableDatabase.delete("solicitudes", "owner=? AND jid=?", arrayOf(owner, jid(to).toString())) }
  /**
   * Removes only local history. Nothing is sent to the server.
   */
  fun clear(to: String) { local.writableDatabase.delete("mensajes", "owner=? AND jid=?", arrayOf(owner, jid(to).toString())) }
  /**
   * Records where an attachment was saved. `history` returns it as `ruta_local`.
   */
  fun downloaded(id: String, path: String) { local.writableDatabase.update("mensajes", ContentValues().apply { put("ruta_local", path) }, "owner=? AND id=?", arrayOf(owner, id)) }
  /**
   * The current vCard is loaded first, so fields other than nickname and avatar are kept. An empty
   * avatar leaves the stored photo unchanged.
   */
  fun profile(name: String, avatar: String) { val manager = VCardManager.getInstanceFor(requireConnection()); val card = manager.loadVCard(); card.setNickName(name); if (avatar.isNotEmpty()) card.setAvatar(Base64.getDecoder().decode(avatar), "image/jpeg"); manager.saveVCard(card) }
  fun getProfile() = VCardManager.getInstanceFor(requireConnection()).loadVCard().let { JSONObject().put("nombre", it.nickName ?: "").put("foto", it.avatar?.let(Base64.getEncoder()::encodeToString) ?: "") }
  /**
   * Only the personal credentials are cleared. The generated communication account stays stored
   * for `ensureCommunication`.
   */
  fun logout() { connection?.disconnect(); connection = null; store["chat_user"] = ""; store["chat_password"] = ""; owner = "" }
  /**
   * One-time import, run only when the stored legacy owner equals the current owner.
   */
  private fun migrateLegacy() {
    if (store["legacy_chat_imported"] == "1" || store["legacy_chat_owner"] != owner) return
    val path = File(app.filesDir, "chat.db3")
    // With no old file there is nothing to import, so the import is marked done.
    if (!path.isFile) { store["legacy_chat_imported"] = "1"; return }
    SQLiteDatabase.openDatabase(path.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { legacy ->
      local.writableDatabase.apply {
        // The import is all or nothing. An exception rolls it back and skips the done marker, so
        // the next `connect` retries it.
        beginTransaction()
        try {
          legacy.rawQuery("SELECT * FROM ChatMessage ORDER BY Id", null).use { cursor ->
            while (cursor.moveToNext()) {
              // A missing column or a null value reads as an empty string.
              fun value(name: String) = cursor.getColumnIndex(name).let { if (it < 0 || cursor.isNull(it)) "" else cursor.getString(it) }
              // Drops any resource, lower-cases, and adds the domain when missing.
              val jid = value("Contact").substringBefore('/').lowercase().let { if ('@' in it) it else "$it@servidor.example" }
              val type = value("Tipo").toIntOrNull() ?: 0
              // Rows with a type and an attachment URL become the JSON message format. The type
              // indexes the list, and values outside it become "archivo". For example, type 3
              // gives "audio".
              val body = if (type == 0 || value("AttachmentUrl").isBlank()) value("Body") else JSONObject().put("Protocolo", "nornelia-chat-1").put("Tipo", listOf("texto", "imagen", "archivo", "audio", "video").getOrElse(type) { "archivo" }).put("Texto", value("Body")).put("Url", value("AttachmentUrl")).put("Nombre", value("AttachmentName")).put("Mime", value("MimeType")).put("Tamano", value("AttachmentSize").toLongOrNull() ?: 0L).toString()
              // Timestamps in .NET ticks (100 ns since 0001-01-01) are converted to Unix epoch milliseconds
              val ticks = value("Timestamp").toLongOrNull()
              // Subtracting the tick count at the Unix epoch and dividing by 10,000 gives
              // milliseconds, so 10,000 ticks above the constant is one millisecond after the
              // epoch. Other values are kept as text.
              val date = if (ticks != null && ticks > 621355968000000000L) LocalDateTime.ofInstant(Instant.ofEpochMilli((ticks - 621355968000000000L) / 10000), ZoneOffset.UTC).toString() else value("Timestamp")
              // Legacy ids are prefixed so they cannot clash with stanza ids. The rows are stored
              // read, with state Importado.
              insertWithOnConflict("mensajes", null, ContentValues().apply { put("owner", owner); put("jid", jid); put("id", "maui-${value("Id")}"); put("cuerpo", body); put("propio", value("IsMio").toIntOrNull() ?: 0); put("fecha", date); put("estado", "Importado"); put("leido", 1); put("ruta_local", value("LocalPath")) }, SQLiteDatabase.CONFLICT_IGNORE)
            }
          }
          // Contacts with a pending incoming request become entries in `solicitudes`.
          legacy.rawQuery("SELECT Jid FROM Contact WHERE PendingIn=1", null).use { while (it.moveToNext()) insertWithOnConflict("solicitudes", null, ContentValues().apply { put("owner", owner); put("jid", it.getString(0)) }, SQLiteDatabase.CONFLICT_IGNORE) }
          setTransactionSuccessful()
        } finally { endTransaction() }
      }
    }
    store["legacy_chat_imported"] = "1"
  }
  /**
   * Clears the callback first so no result is delivered, then stops the timer so pending timeouts
   * never fire.
   */
  fun close() { onPrintResult = null; printTimer.shutdownNow(); connection?.disconnect(); connection = null; local.close() }
}
