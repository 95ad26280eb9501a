/*
 * Turns UI actions into HTML screens for a restaurant ordering client. Each call to event decodes
 * a JSON payload, runs the action against the Repositorio session or the platform bridge, and
 * moves to another screen. It then returns the page built by render. All platform work, storage
 * included, goes through call, which sends an operation name plus a JSON map. Navigation state is
 * the pair route and data, with a history stack, and mensaje is a one-shot notice. Failed require
 * or error calls are not caught here, except on the startup and auto-login paths, so they reach
 * event's caller. A known mandatory update blocks most actions, and pendingPrint allows only one
 * kitchen print request in flight.
 */
package mx.com.nornelia.comandera.shared

class AppEngine(private val platform: Plataforma) {
    /**
     * Holds the session state that render reads (empleado, terminal, mesa, comensal) and runs
     * every database operation.
     */
    private val repo = Repositorio(Database(platform))
    /**
     * Name of the screen render draws. It stays on the connections list until a profile connects.
     */
    private var route = "conexiones"
    /**
     * Arguments of the current screen. open replaces it, "filtrar" and "impresionConsultar" change
     * it in place, and "atras" restores it.
     */
    private var data: Map<String, Any?> = emptyMap()
    private var filter: Map<String, Any?> = emptyMap()
    /**
     * Arguments of the last sales screen, so that saving an item, choosing a diner or continuing
     * returns to the same line, model, search and page.
     */
    private var ventaContext: Map<String, Any?> = emptyMap()
    /**
     * Stack of earlier screens. open pushes onto it, "atras" pops from it, and connect and "salir"
     * empty it.
     */
    private val history = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * Notice shown above the body. open clears it, so handlers that want a notice set it after
     * calling open.
     */
    private var mensaje = ""
    /**
     * Id of the connected profile. It is added to storage keys so each connection keeps its own
     * terminal, remembered PIN and models setting.
     */
    private var active = ""
    /**
     * Published version info. When it is not empty and marked mandatory, event sends most actions
     * to the update screen.
     */
    private var update: Map<String, Any?> = emptyMap()
    /**
     * Id of the kitchen print request still waiting for an answer, or empty when there is none.
     */
    private var pendingPrint = ""
    /**
     * Ensures the stored update info is loaded only on the first "inicio".
     */
    private var updateChecked = false

    fun chatFragment() = "{\"jid\":\"\",\"owner\":\"\",\"html\":\"\"}"

    /**
     * Serializes the parameters to JSON and returns the platform's raw string reply, which callers
     * parse with Json.obj.
     */
    private fun call(op: String, p: Map<String, Any?> = emptyMap()) = platform.call(op, Json.stringify(p))

    /**
     * Reads a stored string from the "value" field of the reply. Callers treat a blank result as
     * nothing stored.
     */
    private fun get(key: String) = text(Json.obj(call("get", mapOf("key" to key))), "value")

    private fun set(key: String, value: String) {
        call("set", mapOf("key" to key, "value" to value))
    }

    /**
     * Saved connection profiles, kept as one JSON array under "profiles". If nothing is stored,
     * the result is an empty list.
     */
    private fun profiles() = get("profiles").takeIf { it.isNotBlank() }?.let { rows(Json.parse(it)) } ?: emptyList()

    /**
     * Switches to a profile: it starts the connection, drops history and the repo session, records
     * the active id, restores this connection's terminal, then shows login and tries to log in on
     * its own.
     */
    private fun connect(cfg: Map<String, Any?>) {
        call("iniciar", cfg)
        history.clear()
        repo.cerrarSesion()
        active = text(cfg, "id")
        set("active", active)
        repo.empleado = null
        repo.mesa = null
        // Each Terminal field missing from the stored JSON defaults to 1.
        val terminal = get("terminal_$active")
        if (terminal.isNotBlank()) Json.obj(terminal).let {
            repo.terminal = Terminal(int(it, "empresa", 1), int(it, "bodega", 1), int(it, "caja", 1), int(it, "serie", 1))
        }
        // Opens without pushing, so login becomes the first screen of the new connection's
        // history.
        open("login", push = false)
        // A remembered PIN logs in directly; if it no longer works it is forgotten.
        val access = get("acceso_$active")
        if (access.isNotBlank()) {
            runCatching {
                repo.entrar(text(Json.obj(access), "pin"))
                open("menu", push = false)
            }.onFailure {
                set("acceso_$active", "")
                // Set after open, because open would erase it.
                mensaje = "La clave anterior cambió o ya no está activa. Inicia sesión nuevamente."
            }
        } else get("legacy_employee").takeIf { it.isNotBlank() }?.let(Json::obj)?.takeIf { text(it, "conexion") == active }?.let {
            // The employee migrated from the old app resumes without a PIN; a failure forgets it.
            runCatching {
                repo.reanudarEmpleado(long(it, "id"))
                open("menu", push = false)
            }.onFailure { set("legacy_employee", "") }
        }
    }

    /**
     * Pushes the current screen only when push is true and the destination differs. Reopening
     * "carrito" from "carrito" therefore adds no duplicate. data is replaced, not merged.
     */
    private fun open(to: String, args: Map<String, Any?> = emptyMap(), push: Boolean = true) {
        if (push && to != route) history.add(route to data)
        route = to
        data = args
        mensaje = ""
    }

    /**
     * Reuses the stored license unless force is set, it is "activa", and its "vence" date is not
     * before today. Otherwise it asks the remote service for this device id and stores the reply
     * as the new cache, whatever it says.
     */
    private fun checkLicense(force: Boolean = false): Map<String, Any?> {
        val cached = get("license").takeIf { it.isNotEmpty() }?.let(Json::obj) ?: emptyMap()
        // A string comparison of the first ten characters. It orders dates correctly only when
        // both values use the same zero-padded, year-first form.
        if (!force && bool(cached, "activa") && text(cached, "vence").take(10) >= today()) return cached
        val id = text(Json.obj(call("device")), "id")
        val response = Json.obj(call("http", mapOf("url" to "https://www.pos-vendor.example/api/tv_validar_licencia.php?id_dispositivo=$id")))
        set("license", Json.stringify(response))
        return response
    }

    /**
     * Replaces the standalone word "tv" in any letter case. The \b boundaries leave words that
     * merely contain those letters unchanged, so "Plan TV" changes but "televisor" does not.
     */
    private fun licenciaTexto(text: String) = text.replace(Regex("""(?i)\btv\b"""), "Comandera")

    /**
     * A cached license passes only if it holds both "ok" and "activa" set to true. checkLicense's
     * fast path checks only "activa".
     */
    private fun paid() {
        val license = checkLicense()
        require(bool(license, "ok") && bool(license, "activa")) { "Suscripción requerida. Abre Licencia y actualiza su estado." }
    }

    private fun logged() = require(repo.empleado != null) { "Inicia sesión con tu clave de empleado" }

    private fun today(): String = text(Json.obj(call("now")), "fecha")

    /**
     * Takes version info pushed at startup. A blank version throws before anything is stored. A
     * mandatory update returns the rendered update page; any other update returns null so the
     * caller keeps its page.
     */
    fun recibirActualizacionInicio(texto: String): String? {
        val datos = Json.obj(texto)
        require(text(datos, "version").isNotBlank())
        Actualizaciones.comparar(text(datos, "version"), "1.0.2")
        update = datos
        set("update_cache", Json.stringify(datos))
        if (Actualizaciones.obligatoria(update)) {
            open("actualizacion", update, false)
            return render()
        }
        return null
    }

    /**
     * Central dispatcher. Most branches fall through to render at the end. Branches that only ask
     * the platform to do something (scan, open externally, finish) return render at once, without
     * changing route.
     */
    fun event(action: String, payload: String): String {
        val d = Json.obj(payload)
        // These allowed actions keep startup, the update download, app closing and print results
        // working while everything else is blocked.
        if (update.isNotEmpty() && Actualizaciones.obligatoria(update) &&
            action !in setOf("inicio", "actualizar", "actualizarAbrir", "cerrarApp", "cerrarAppConfirmado", "impresionResultado", "impresionConsultar")
        ) {
            open("actualizacion", update, false)
            return render()
        }
        when (action) {
            "inicio" -> {
                if (!updateChecked) {
                    updateChecked = true
                    // A damaged cache is ignored, and update stays empty.
                    runCatching {
                        get("update_cache").takeIf { it.isNotBlank() }?.let { update = Json.obj(it) }
                    }
                }
                active = get("active")
                val list = profiles()
                // Prefers the last active profile and falls back to the first saved one. With no
                // profiles, the connections list stays on screen.
                val profile = list.firstOrNull { text(it, "id") == active } ?: list.firstOrNull()
                if (profile != null) runCatching {
                    connect(profile)
                }.exceptionOrNull()?.let { mensaje = it.message ?: "" }
                // Checked again because connect's open calls replaced the route.
                if (update.isNotEmpty() && Actualizaciones.obligatoria(update)) open("actualizacion", update, false)
            }
            "login" -> {
                // entrar throws on a wrong PIN before the next line stores it, so only a PIN that
                // worked is remembered.
                repo.entrar(text(d, "pin"))
                set("acceso_$active", Json.stringify(mapOf("pin" to text(d, "pin"))))
                open("menu")
            }
            "cerrarApp" -> open("cerrarAppConfirmar")
            "cerrarAppConfirmado" -> {
                call("finish")
                return render()
            }
            "mesaSeleccionar" -> {
                logged()
                paid()
                // Number 0 selects the bar of the terminal's register, which is what the bar
                // button on the tables screen sends.
                repo.seleccionarMesa(int(d, "mesa"))
                open("venta")
            }
            "comensalElegir" -> {
                logged()
                repo.seleccionarComensal(int(d, "numero"))
                open("venta", ventaContext)
            }
            "ventaLineas" -> {
                logged()
                paid()
                open("venta")
            }
            "ventaModelos" -> {
                logged()
                paid()
                // Uses the line of the current screen. With no line open this reads 0.
                open("venta", mapOf("linea" to int(data, "linea"), "nivel" to "modelos"))
            }
            "ventaContinuar" -> {
                logged()
                paid()
                open("venta", ventaContext)
            }
            "usarModelos" -> {
                logged()
                set("usarModelos_$active", if (bool(d, "usar")) "1" else "0")
                val linea = int(data, "linea")
                // Keeps the open line at the newly chosen level. With no line open, it goes back
                // to the list of lines.
                open("venta", if (linea > 0) mapOf("linea" to linea, "nivel" to if (bool(d, "usar")) "modelos" else "productos")
                else emptyMap())
            }
            "verLinea" -> {
                logged()
                paid()
                // Any stored value other than "0", including none, means models are on.
                val modelos = get("usarModelos_$active") != "0"
                open("venta", mapOf("linea" to int(d, "id"), "nivel" to if (modelos) "modelos" else "productos"))
            }
            "verModelo" -> {
                logged()
                paid()
                open("venta", mapOf("linea" to int(d, "linea"), "modelo" to int(d, "id"), "nivel" to "productos"))
            }
            "verProductoVenta" -> {
                logged()
                paid()
                // Saved before open replaces data, so "partidaGuardar" can come back to this
                // listing.
                ventaContext = data
                open("partida", mapOf("codigo" to text(d, "codigo")))
            }
            "usarFotos" -> {
                set("usarFotos", if (bool(d, "usar")) "1" else "0")
            }
            "catalogoActualizar" -> {
                call("catalogClear")
            }
            "escanear" -> {
                call("scan", mapOf("purpose" to "producto"))
                return render()
            }
            "escanearConexion" -> {
                call("scan", mapOf("purpose" to "conexion"))
                return render()
            }
            "codigoEscaneado" -> {
                logged()
                paid()
                open("partida", d)
            }
            "filtrar" -> {
                logged()
                paid()
                filter = filter + d
                data = data + d
            }
            "partidaGuardar" -> {
                logged()
                paid()
                // Both calls fall back to the current diner when the form sends no comensal.
                repo.seleccionarComensal(int(d, "comensal", repo.comensal))
                repo.agregar(
                    text(d, "codigo"),
                    text(d, "cantidad"),
                    text(d, "nota"),
                    int(d, "comensal", repo.comensal)
                )
                open("venta", ventaContext)
                mensaje = "Partida guardada en el servidor."
            }
            "carrito" -> {
                logged()
                paid()
                open("carrito")
            }
            "partidaCambiar" -> {
                logged()
                paid()
                // Finds the cart row whose "i" matches the id of the tapped button. If no row
                // matches, error is thrown.
                val item = repo.carrito().firstOrNull { long(it, "i") == long(d, "id") }
                    ?: error("Partida no encontrada")
                val old = Decimal.parse(text(item, "cantidad"))
                // For example, a quantity of 2 becomes 3 with "sumar" and 1 with "restar". A
                // quantity of 0.5 with "restar" is clamped to 0 rather than going negative, and
                // "eliminar" always gives 0.
                val nueva = when (text(d, "modo")) {
                    "sumar" -> (old + Decimal.parse("1")).sql()
                    "restar" -> maxOf(Decimal.ZERO, old - Decimal.parse("1")).sql()
                    "eliminar" -> "0"
                    else -> old.sql()
                }
                // Only adding is applied at once. Every other mode opens a confirmation form
                // prefilled with the new quantity, where an authorization key and a reason can be
                // given.
                if (text(d, "modo") == "sumar") {
                    repo.cambiarPartida(long(item, "i"), nueva)
                    open("carrito")
                } else open("partidaCantidad", item + mapOf("nueva" to nueva, "modo" to text(d, "modo")))
            }
            "partidaCantidadGuardar" -> {
                logged()
                paid()
                repo.cambiarPartida(long(d, "i"), text(d, "cantidad"), text(d, "clave"), text(d, "motivo"))
                open("carrito")
                mensaje = "Cuenta actualizada."
            }
            "partidaServir" -> {
                logged()
                paid()
                repo.marcarServido(long(d, "id"), bool(d, "servido"))
                open("carrito")
            }
            "partidaNota" -> {
                logged()
                val item = repo.carrito().firstOrNull { long(it, "i") == long(d, "id") }
                    ?: error("Partida no encontrada")
                // The cart row itself becomes the screen data, so render reads "i", "descripcion"
                // and "nota" from it.
                open("partidaNota", item)
            }
            "partidaNotaGuardar" -> {
                logged()
                paid()
                repo.editarNota(long(d, "i"), text(d, "nota"))
                open("carrito")
                mensaje = "Nota guardada."
            }
            "cocina" -> {
                logged()
                paid()
                // If the previous request is still pending, its status screen is shown instead of
                // a new form. Otherwise a fresh id is placed in the form.
                val current = Json.obj(call("printStatus", mapOf("id" to pendingPrint)))
                if (bool(current, "pendiente")) {
                    pendingPrint = text(current, "id")
                    open("impresionEstado", current)
                } else {
                    pendingPrint = ""
                    open("cocina", mapOf("id" to text(Json.obj(call("uuid")), "id")))
                }
            }
            "cocinaEnviar" -> {
                logged()
                paid()
                // Checked again because a request may have been sent since the form was shown.
                val current = Json.obj(call("printStatus", mapOf("id" to pendingPrint)))
                if (bool(current, "pendiente")) {
                    pendingPrint = text(current, "id")
                    open("impresionEstado", current)
                    return render()
                }
                pendingPrint = ""
                val id = text(Json.obj(call("uuid")), "id")
                val jid = repo.destinoCocina()
                // Lowercased before it is used to build the sender address. A blank reply
                // aborts the send.
                val owner = text(Json.obj(call("communicationReady")), "usuario").lowercase()
                require(owner.isNotBlank()) { "No se pudo conectar con el servicio de impresión. Inténtalo de nuevo." }
                // Sender address made from the lowercased user and a fixed domain.
                val remitente = "$owner@servidor.example"
                repo.confirmarClaveActual("")
                // A blank modo falls back to "pendientes". In the hash callback passed to
                // solicitarComanda, "and 255" turns each signed byte into 0..255 before hex
                // formatting, so byte -1 becomes "ff" and byte 10 becomes "0a".
                val modo = text(d, "modo").ifBlank { "pendientes" }
                // The platform computes the SHA-256 digest; it is returned as lowercase hex.
                val payload = repo.solicitarComanda(id, jid, remitente, modo) { texto ->
                    Base64Codec.decode(
                        text(
                            Json.obj(
                                call(
                                    "digest",
                                    mapOf(
                                        "algorithm" to "SHA-256",
                                        "data" to Base64Codec.encode(texto.encodeToByteArray())
                                    )
                                )
                            ),
                            "data"
                        )
                    ).joinToString("") { (it.toInt() and 255).toString(16).padStart(2, '0') }
                }
                // The payload travels as text: a fixed marker, then the payload as JSON.
                val comando = "#ec-comanda-directa:${Json.stringify(payload)}"
                val response = Json.obj(
                    call(
                        "printRequest",
                        mapOf("id" to id, "jid" to jid, "texto" to comando)
                    )
                )
                // A pending reply records the platform's id, or this request's id when the reply
                // has none, so a later result or status query can be matched. A finished reply is
                // shown at once.
                val status = if (bool(response, "pendiente")) {
                    pendingPrint = text(response, "id").ifBlank { id }
                    mapOf("id" to pendingPrint, "pendiente" to true)
                } else response + mapOf("id" to id)
                open("impresionEstado", status)
            }
            "impresionConsultar" -> {
                // Queries the id held by the status screen. It clears pendingPrint once the
                // request is no longer pending and replaces data without navigating.
                val response = Json.obj(call("printStatus", mapOf("id" to text(data, "id"))))
                if (!bool(response, "pendiente")) pendingPrint = ""
                data = response + mapOf("mensaje" to text(response, "mensaje").ifBlank {
                    "No hay una solicitud en proceso. Puedes volver a la cuenta."
                })
            }
            "impresionResultado" -> {
                // Results for any other id are ignored. The result replaces the status screen's
                // data, or becomes a notice on any other screen.
                if (text(d, "id") == pendingPrint) {
                    pendingPrint = ""
                    if (route == "impresionEstado") data = d else mensaje = text(d, "mensaje")
                }
            }
            "actualizar" -> {
                // Replaces update, so a fetched mandatory update also starts the blocking gate at
                // the top of event.
                update = Json.obj(call("http", mapOf("url" to "https://pos-vendor.example/descargas/version_app.json")))
                require(text(update, "version").isNotBlank()) { "No se recibió la versión publicada" }
                open("actualizacion", update)
            }
            "actualizarAbrir" -> {
                val canal = text(Json.obj(call("os")), "name")
                // iOS reads the "ios" link from the update data. Every other platform reads "apk".
                // Only https links are opened.
                val url = text(data, if (canal == "ios") "ios" else "apk")
                require(url.startsWith("https://")) {
                    if (canal == "ios") "El canal de iOS no tiene un enlace de App Store configurado."
                    else "No hay un APK publicado válido."
                }
                call("external", mapOf("url" to url))
                return render()
            }
            "conexionNueva" -> open("conexion", mapOf("puerto" to 3306, "usuario" to "root", "baseDatos" to "nornelia", "zonaHoraria" to "America/Mexico_City", "tipo" to "LOCAL"))
            "conexionEditar" -> {
                val item = profiles().firstOrNull { text(it, "id") == text(d, "id") }
                    ?: error("Conexión no encontrada")
                open("conexion", item)
            }
            "conexionQr" -> open("conexion", Json.obj(call("conexionQr", d)))
            "conexionGuardar" -> {
                // A new profile gets a platform uuid. An edited one keeps its id.
                val id = text(d, "id").ifEmpty { text(Json.obj(call("uuid")), "id") }
                // Cloud connection forms have no server fields, so the stored profile in data is
                // kept and only the name and time zone come from the form. Local forms are saved
                // exactly as submitted.
                val conexion = if (text(data, "tipo") == "NUBE") data + mapOf(
                    "descripcion" to text(d, "descripcion"),
                    "zonaHoraria" to text(d, "zonaHoraria")
                ) else d
                val cfg = conexion + mapOf("id" to id)
                call("iniciar", cfg)
                set("profiles", Json.stringify(profiles().filter { text(it, "id") != id } + cfg))
                connect(cfg)
            }
            "conexionUsar" -> connect(profiles().firstOrNull { text(it, "id") == text(d, "id") }
                ?: error("Conexión no encontrada"))
            "conexionEliminar" -> {
                set("profiles", Json.stringify(profiles().filter { text(it, "id") != text(d, "id") }))
                // Deleting the active profile also logs out, stops the connection and forgets
                // which one was active.
                if (active == text(d, "id")) {
                    repo.empleado = null
                    call("detener")
                    set("active", "")
                }
                open("conexiones")
            }
            "terminalGuardar" -> {
                val t = Terminal(int(d, "empresa"), int(d, "bodega"), int(d, "caja"), int(d, "serie"))
                // Any value not above zero fails here, before the terminal is stored.
                require(t.empresa > 0 && t.bodega > 0 && t.caja > 0 && t.serie > 0)
                repo.terminal = t
                repo.mesa = null
                set("terminal_$active", Json.stringify(t.json()))
                open("menu")
            }
            "licenciaCorreo" -> {
                require(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(text(d, "email"))) { "Captura un correo válido" }
                set("email", text(d, "email"))
                open("licencia")
            }
            "licenciaActualizar" -> {
                // Always asks the remote service, ignoring the cached license.
                checkLicense(true)
                open("licencia")
            }
            "licenciaPlanes" -> {
                val r = Json.obj(call("http", mapOf("url" to "https://www.pos-vendor.example/api/tv_obtener_planes.php")))
                require(bool(r, "ok")) { text(r, "mensaje") }
                // The plans are kept in the screen data, where "planElegir" later looks them up.
                open("planes", mapOf("planes" to r["planes"]))
            }
            "planElegir" -> {
                val email = text(d, "email").trim()
                require(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email)) { "Captura un correo válido" }
                // The plan must be one listed in the current screen's data, so this only works
                // from the plans screen.
                val plan = rows(data["planes"]).firstOrNull { text(it, "tipo_plan") == text(d, "tipo_plan") }
                    ?: error("Plan no disponible")
                val id = text(Json.obj(call("device")), "id")
                val subscription = Json.obj(
                    call(
                        "http",
                        mapOf(
                            "url" to "https://www.pos-vendor.example/api/tv_crear_suscripcion.php",
                            "method" to "POST",
                            "form" to true,
                            "body" to mapOf(
                                "id_dispositivo" to id,
                                "tipo_plan" to text(plan, "tipo_plan"),
                                "email_cliente" to email
                            )
                        )
                    )
                )
                require(bool(subscription, "ok")) {
                    text(subscription, "mensaje").ifBlank { "No se pudo crear la suscripción" }
                }
                val link = text(subscription, "init_point")
                require(link.startsWith("https://")) { "No se recibió un enlace de pago válido" }
                set("email", email)
                set("plan_elegido", Json.stringify(plan + mapOf("link_pago" to link)))
                // Recording the chosen plan is best effort. A failure here is ignored because the
                // payment link is already stored.
                runCatching {
                    call(
                        "http",
                        mapOf(
                            "url" to "https://www.pos-vendor.example/api/tv_guardar_plan_elegido.php",
                            "method" to "POST",
                            "form" to true,
                            "body" to mapOf(
                                "id_dispositivo" to id,
                                "tipo_plan" to text(plan, "tipo_plan"),
                                "precio" to text(plan, "precio"),
                                "moneda" to text(plan, "moneda"),
                                "periodo_dias" to text(plan, "periodo_dias"),
                                "link_pago" to link
                            )
                        )
                    )
                }
                open("licencia")
                // Set after open so the notice survives.
                mensaje = "Se generó el enlace de suscripción del plan ${text(plan, "tipo_plan")}. Abre Pagar plan elegido para continuar."
            }
            "licenciaWhatsapp" -> {
                val license = get("license").takeIf { it.isNotBlank() }?.let(Json::obj) ?: emptyMap()
                val terminal = get("terminalNombre").ifBlank { "Sin nombre" }
                val id = text(Json.obj(call("device")), "id")
                val vence = text(license, "vence").ifBlank { "Sin fecha disponible" }
                val texto = "Licencia NorneLiaComandera\nTerminal: $terminal\nID: $id\nVence: $vence\nVersión: 1.0.2"
                // Every UTF-8 byte is percent-encoded, letters included, so "ó" (bytes C3 B3)
                // becomes "%c3%b3".
                call("external", mapOf("url" to "https://wa.me/?text=" + texto.encodeToByteArray().joinToString("") {
                    "%" + (it.toInt() and 255).toString(16).padStart(2, '0')
                }))
                return render()
            }
            "abrir" -> {
                // The payload is passed to the platform as is, so it must carry the "url" key.
                call("external", d)
                return render()
            }
            "terminalNombre" -> {
                // Trimmed and cut to at most 80 characters before it is stored.
                val nombre = text(d, "nombre").trim().take(80)
                set("terminalNombre", nombre)
                open("licencia")
                mensaje = "Nombre guardado en este dispositivo. Se incluirá al compartir la licencia."
            }
            "salir" -> {
                set("acceso_$active", "")
                set("legacy_employee", "")
                repo.cerrarSesion()
                history.clear()
                open("login", push = false)
            }
            "atras" -> if (history.isNotEmpty()) history.removeAt(history.lastIndex).let {
                route = it.first
                data = it.second
            } else open(if (repo.empleado != null) "menu" else "conexiones", push = false)
            "ir" -> {
                // Only these screens are reachable this way, and any other name fails the require.
                // Every screen except connections and license needs a login and a paid license.
                // The whole payload, including "pantalla", becomes the screen data.
                val pantallaDestino = text(d, "pantalla")
                require(
                    pantallaDestino in setOf(
                        "conexiones", "terminal", "licencia", "venta",
                        "mesas", "comensales"
                    )
                )
                if (pantallaDestino !in setOf("conexiones", "licencia")) {
                    logged()
                    paid()
                }
                open(pantallaDestino, d)
            }
            "menu" -> open(if (repo.empleado != null) "menu" else "conexiones")
            else -> error("Acción no reconocida: $action")
        }
        return render()
    }

    /**
     * Builds the title and body for the current route and wraps them, with the session line and
     * any notice, into one page.
     */
    private fun render(): String {
        val title: String
        val body: String
        // Shown only while someone is logged in. A mesa that is null or 0 shows as the bar of the
        // terminal's register.
        val context = repo.empleado?.let {
            "${it.nombre} · Empresa ${repo.terminal.empresa} · Bodega ${repo.terminal.bodega} · ${repo.mesa?.takeIf { m -> m > 0 }?.let { m -> "Mesa $m" } ?: "Barra · Caja ${repo.terminal.caja}"} · Comensal ${repo.comensal}"
        }.orEmpty()
        when (route) {
            "conexiones" -> {
                val created = profiles()
                title = "Conexiones"
                body = Ui.card(Ui.button("＋ Capturar conexión manual", "conexionNueva") + Ui.button("▣ Leer QR", "escanearConexion", secondary = true)) + created.joinToString("") { c ->
                    Ui.card(Ui.title(text(c, "descripcion")) + Ui.note(if (text(c, "tipo") == "NUBE") "Nube · Grupo ${text(c, "grupo")}" else "${text(c, "host")}:${text(c, "puerto")} · ${text(c, "baseDatos")}") + Ui.button("Conectar", "conexionUsar", mapOf("id" to text(c, "id"))) + Ui.button("Editar", "conexionEditar", mapOf("id" to text(c, "id")), true) + Ui.button("Eliminar", "conexionEliminar", mapOf("id" to text(c, "id")), true))
                }
            }
            "conexion" -> {
                title = "Configurar conexión"
                // Cloud profiles hide the server, port, user, password and database fields and
                // show the group instead.
                val isCloud = text(data, "tipo") == "NUBE"
                body = Ui.card(
                    Ui.form(
                        "conexionGuardar",
                        Ui.hidden("id", text(data, "id")) +
                        Ui.hidden("tipo", text(data, "tipo").ifEmpty { "LOCAL" }) +
                        Ui.hidden("grupo", int(data, "grupo")) +
                        Ui.input("descripcion", "Nombre", text(data, "descripcion")) +
                        (if (isCloud) Ui.note("Conexión de nube · Grupo ${int(data, "grupo")}\nLos datos del servidor se administran desde NorneLia.")
                        else Ui.input("host", "Servidor / IP", text(data, "host"), required = true) +
                        Ui.input("puerto", "Puerto", int(data, "puerto", 3306), "number", true) +
                        Ui.input("usuario", "Usuario", text(data, "usuario"), required = true) +
                        Ui.input("clave", "Contraseña", text(data, "clave"), "password") +
                        Ui.input("baseDatos", "Base de datos", text(data, "baseDatos"), required = true)) +
                        Ui.input("zonaHoraria", "Zona horaria", text(data, "zonaHoraria").ifEmpty { "America/Mexico_City" }),
                        "Guardar y conectar"
                    )
                )
            }
            "login" -> {
                title = "Acceso NorneLiaComandera"
                body = Ui.card(Ui.form("login", Ui.input("pin", "Clave del empleado", "", "password", true), "Entrar")) + Ui.button("Cambiar servidor", "ir", mapOf("pantalla" to "conexiones"), true)
            }
            "cerrarAppConfirmar" -> {
                title = "Cerrar NorneLiaComandera"
                body = Ui.card(Ui.note("¿Deseas cerrar la aplicación?") + Ui.button("Cerrar", "cerrarAppConfirmado"))
            }
            "actualizacion" -> {
                title = "Actualizar NorneLiaComandera"
                // A positive comparison means the published version is newer than 1.0.2. The
                // download button also appears for a mandatory update.
                val disponible = Actualizaciones.comparar(text(data, "version"), "1.0.2") > 0
                body = Ui.card(
                    Ui.note("Versión instalada: 1.0.2\nVersión publicada: ${text(data, "version")}\n${text(data, "changes")}") +
                        if (disponible || Actualizaciones.obligatoria(data)) Ui.button("Descargar actualización", "actualizarAbrir")
                        else Ui.note("La aplicación está actualizada.")
                )
            }
            "menu" -> {
                title = "NorneLiaComandera"
                // The logo image is added only when Imagenes.uri gives a non-empty result.
                val empresa = repo.datosEmpresa()
                val logo = Imagenes.uri(text(empresa, "logo"))
                val license = get("license").takeIf { it.isNotBlank() }?.let(Json::obj)
                val vence = text(license ?: emptyMap(), "vence").ifBlank { "Consulta Licencia" }
                body = Ui.card(
                    (if (logo.isEmpty()) "" else "<img style='max-width:200px;max-height:90px' src='${Ui.esc(logo)}'>") +
                    Ui.title(text(empresa, "empresa")) +
                    Ui.note(text(empresa, "rfc")) +
                    Ui.note("Versión 1.0.2 · Licencia vence: $vence")
                ) +
                    "<div class='tiles'>" + listOf("mesas" to "🍽 Mesas / barra", "venta" to "🍽 Continuar mesa / barra", "terminal" to "⚙ Terminal", "licencia" to "🔑 Licencia", "conexiones" to "🗄 Conexiones")
                        .joinToString("") { "<div class='tile'>" + Ui.button(it.second, "ir", mapOf("pantalla" to it.first)) + "</div>" } +
                    "</div>" +
                    Ui.button("Cambiar usuario", "salir", secondary = true) +
                    Ui.button("Actualizar app", "actualizar", secondary = true) +
                    Ui.button("Cerrar app", "cerrarApp", secondary = true)
            }
            "venta" -> {
                val linea = int(data, "linea")
                val modelo = int(data, "modelo")
                val nivel = text(data, "nivel")
                val usarFotos = get("usarFotos") == "1"
                val buscar = text(data, "buscar")
                val pagina = int(data, "pagina", 1)
                // With no level, line or search, the lines are listed. Level "modelos" lists the
                // models of the line. Any other case queries products.
                val lineas = if (nivel == "" && linea == 0 && buscar == "") repo.lineas(usarFotos)
                else if (nivel == "modelos") repo.modelos(linea, usarFotos)
                else emptyList()
                // Saved on every draw of the sales screen, including one restored by "atras".
                ventaContext = data
                // If the lines or models query returns nothing, the product query is used instead.
                val rows = if (lineas.isNotEmpty()) lineas else repo.productos(linea, modelo, buscar, pagina, usarFotos)
                val usaModelosSeleccion = get("usarModelos_$active") != "0"
                val modeloTools =
                    Ui.button("Líneas", "ventaLineas", secondary = true) +
                    if (usaModelosSeleccion) Ui.button("Modelos", "ventaModelos", secondary = true)
                    else "<button disabled>Modelos</button>"
                val mesaButton = Ui.button("🍽 Mesa / barra", "ir", mapOf("pantalla" to "mesas"), true)
                val usarModelosAttr = if (usaModelosSeleccion) "checked" else ""
                val usarFotosAttr = if (usarFotos) "checked" else ""
                title = "Comandera"
                body = "<div class='touch-tools'>" +
                    Ui.button("↻ Actualizar catálogo", "catalogoActualizar", secondary = true) +
                    modeloTools +
                    mesaButton +
                    Ui.button("👤 Comensal " + repo.comensal, "ir", mapOf("pantalla" to "comensales"), true) +
                    Ui.button("▣ Escanear", "escanear", secondary = true) +
                    Ui.button("🛒 Ver cuenta", "carrito") +
                    "<label class='use-models'><input type='checkbox' data-use-models $usarModelosAttr>Usar modelos</label>" +
                    "</div>" +
                    "<label class='sw'><input type='checkbox' data-use-photos $usarFotosAttr>Usar fotos</label>" +
                    Ui.form(
                        "filtrar",
                        Ui.hidden("nivel", "productos") + Ui.hidden("linea", linea) + Ui.hidden("modelo", modelo) + Ui.hidden("pagina", 1) + Ui.input("buscar", "Buscar producto o código", buscar),
                        "Buscar"
                    ) +
                    "<div class='tiles ${if (usarFotos) "" else "compact"}'>" + rows.joinToString("") { r ->
                        val codigo = text(r, "codigo")
                        // Photos off means no image at all. Otherwise the item's photo is shown,
                        // or an emoji from its name when no photo is available.
                        val foto = if (!usarFotos) ""
                        else if (Imagenes.uri(text(r, "foto")).isNotEmpty())
                            "<img class='photo' src='${Ui.esc(Imagenes.uri(text(r, "foto")))}'>"
                        else "<div style='font-size:42px;text-align:center;height:120px'>${Imagenes.emoji(text(r, "nombre"))}</div>"
                        "<div class='tile'>$foto" + Ui.title(text(r, "nombre")) + (if (lineas.isNotEmpty()) Ui.button("Abrir", if (nivel == "modelos") "verModelo" else "verLinea", mapOf("id" to codigo.toIntOrNull(), "linea" to linea)) else Ui.note("$" + text(r, "precio")) + Ui.button("Agregar", "verProductoVenta", mapOf("codigo" to codigo))) + "</div>"
                    } + "</div>" + Ui.button("‹ Anterior", "filtrar", data + mapOf("pagina" to maxOf(1, pagina - 1)), true) + Ui.button("Siguiente ›", "filtrar", data + mapOf("nivel" to "productos", "pagina" to pagina + 1), true)
            }
            "partida" -> {
                title = "Agregar partida"
                val p = repo.producto(text(data, "codigo"))
                body = Ui.card(
                    Ui.title(text(p, "nombre")) +
                    Ui.note("Precio: $" + text(p, "precio")) +
                        Ui.form(
                            "partidaGuardar",
                            Ui.hidden("codigo", text(p, "codigo")) +
                            Ui.input("cantidad", "Cantidad", "1", "number", true) +
                            Ui.select("comensal", "Comensal", (1..12).map { it.toString() to "Comensal $it" }, repo.comensal.toString()) +
                            Ui.input("nota", "Indicaciones para cocina"),
                            "Guardar en la cuenta"
                        )
                )
            }
            "carrito" -> {
                title = "Cuenta actual"
                val rows = repo.carrito()
                val navButtons = Ui.button("Líneas", "ventaLineas") +
                    Ui.button("Mesas", "ir", mapOf("pantalla" to "mesas"), true)
                body = navButtons +
                    Ui.button("＋ Agregar productos", "ventaContinuar") +
                    Ui.button("Comensal ${repo.comensal}", "ir", mapOf("pantalla" to "comensales"), true) +
                    Ui.button("🍳 Imprimir comanda", "cocina") +
                    Ui.button("↻ Actualizar", "carrito", secondary = true) +
                    Ui.title("Total: ${rows.fold(Decimal.ZERO) { a, r -> a + Decimal.parse(text(r, "importe")) }.money()}") +
                    rows.joinToString("") { r ->
                        val id = mapOf("id" to long(r, "i"))
                        Ui.card(Ui.title(text(r, "descripcion")) +
                            Ui.note("Comensal ${text(r, "cliente")} · ${text(r, "cantidad")} × $${text(r, "precio")} = $${text(r, "importe")}\n" +
                                "${text(r, "nota")}\n" +
                                "${if (bool(r, "comandado")) "Enviada a cocina" else "Pendiente de cocina"} · ${if (bool(r, "servido")) "Servido" else "Por servir"}") +
                            Ui.button("＋", "partidaCambiar", id + mapOf("modo" to "sumar")) +
                            Ui.button("−", "partidaCambiar", id + mapOf("modo" to "restar")) +
                            Ui.button("Cantidad", "partidaCambiar", id + mapOf("modo" to "cantidad"), true) +
                            Ui.button("Nota", "partidaNota", id, true) +
                            Ui.button(if (bool(r, "servido")) "Volver a pendiente" else "Marcar servido", "partidaServir", id + mapOf("servido" to !bool(r, "servido")), true) +
                            Ui.button("Eliminar", "partidaCambiar", id + mapOf("modo" to "eliminar"), true))
                    }
            }
            "partidaNota" -> {
                title = "Nota del producto"
                body = Ui.card(
                    Ui.title(text(data, "descripcion")) +
                        Ui.form(
                            "partidaNotaGuardar",
                            Ui.hidden("i", long(data, "i")) +
                            Ui.input("nota", "Indicaciones para cocina", text(data, "nota")),
                            "Guardar nota"
                        )
                )
            }
            "licencia" -> {
                title = "Licencia NorneLiaComandera"
                // The displayed values come from the cached license, and the device id is
                // requested on each draw. Pay buttons appear only for https links.
                val licenseResponse = get("license").takeIf { it.isNotBlank() }?.let(Json::obj) ?: emptyMap()
                val selectedPlan = get("plan_elegido").takeIf { it.isNotBlank() }?.let(Json::obj) ?: emptyMap()
                body = Ui.card(
                    Ui.note("ID: " + text(Json.obj(call("device")), "id") + "\nPlan: " + licenciaTexto(text(licenseResponse, "tipo_plan")) + "\nVence: " + text(licenseResponse, "vence") + "\n" + licenciaTexto(text(licenseResponse, "mensaje"))) +
                    Ui.form("terminalNombre", Ui.input("nombre", "Nombre de esta terminal", get("terminalNombre")), "Guardar nombre") +
                    Ui.button("Compartir licencia por WhatsApp", "licenciaWhatsapp", secondary = true) +
                    Ui.button("Actualizar licencia", "licenciaActualizar") +
                    Ui.button("Ver planes", "licenciaPlanes", secondary = true) +
                    (if (text(licenseResponse, "link_pago").startsWith("https://")) Ui.button("Pagar licencia", "abrir", mapOf("url" to text(licenseResponse, "link_pago"))) else "") +
                    (if (text(selectedPlan, "link_pago").startsWith("https://")) Ui.button("Pagar plan elegido", "abrir", mapOf("url" to text(selectedPlan, "link_pago"))) else "") +
                    Ui.form("licenciaCorreo", Ui.input("email", "Correo para pagos", get("email"), "email"))
                ) +
                    Ui.button("Cuentas de pago", "abrir", mapOf("url" to "https://pos-vendor.example/cuentas_pago.html"), true)
            }
            "planes" -> {
                title = "Planes NorneLiaComandera"
                body = rows(data["planes"]).joinToString("") { p ->
                    Ui.card(Ui.title(licenciaTexto(text(p, "descripcion"))) +
                        Ui.note("$" + text(p, "precio") + " " + text(p, "moneda") + " · " + text(p, "periodo_dias") + " días") +
                        Ui.form("planElegir", Ui.hidden("tipo_plan", text(p, "tipo_plan")) + Ui.input("email", "Correo de la suscripción", get("email"), "email", true), "Generar enlace de suscripción"))
                }
            }
            "cocina" -> {
                title = "Enviar a cocina"
                // A mesa that is null or 0 means the bar of the terminal's register.
                val usarMesa = (repo.mesa ?: 0) != 0
                val lugar = if (usarMesa) "mesa ${repo.mesa}" else "barra de la caja ${repo.terminal.caja}"
                body = Ui.card(Ui.note("Se imprimirán los productos pendientes de la $lugar.") +
                    Ui.form(
                        "cocinaEnviar",
                        Ui.hidden("id", text(data, "id")) +
                            Ui.select(
                                "modo",
                                "Imprimir",
                                listOf(
                                    "pendientes" to "Pendientes de enviar",
                                    "todo" to "Todo",
                                    "enviadas" to "Ya enviadas a cocina"
                                ),
                                "pendientes"
                            ) +
                            Ui.note("Todo y Ya enviadas vuelven a imprimir los productos seleccionados."),
                        "Imprimir comanda"
                    ))
            }
            "terminal" -> {
                title = "Terminal"
                body = Ui.card(Ui.form("terminalGuardar",
                    Ui.select("empresa", "Empresa", repo.empresas().map { text(it, "id") to (text(it, "id") + " · " + text(it, "empresa")) }, repo.terminal.empresa.toString()) +
                    Ui.select("bodega", "Bodega", repo.bodegas().map { text(it, "idbodega") to (text(it, "idempresa") + " / " + text(it, "idbodega") + " · " + text(it, "nombrebodega")) }, repo.terminal.bodega.toString()) +
                    Ui.input("caja", "Caja", repo.terminal.caja, "number", true) +
                    Ui.select("serie", "Serie", repo.series().map { text(it, "id") to (text(it, "id") + " · " + text(it, "descripcion")) }, repo.terminal.serie.toString())))
            }
            "comensales" -> {
                title = "Selecciona comensal"
                body = "<div class='tiles'>" + (1..12).joinToString("") { Ui.button("Comensal $it", "comensalElegir", mapOf("numero" to it)) } + "</div>"
            }
            "mesas" -> {
                title = "Comandera · mesas"
                body = Ui.button("↻ Actualizar", "ir", mapOf("pantalla" to "mesas"), true) +
                    Ui.button("Barra · Caja " + repo.terminal.caja, "mesaSeleccionar", mapOf("mesa" to 0)) +
                    "<div class='tiles mesas-grid'>" + repo.mesas().joinToString("") { m ->
                        val libre = bool(m, "libre")
                        // Negative minutes count as 0. For example, 135 minutes shows as "2 h 15
                        // min". A reserved table shows "Reservada" even when occupied.
                        val min = maxOf(0, int(m, "minutos"))
                        Ui.card(
                            Ui.title("Mesa ${text(m, "numeromesa")} · ${text(m, "nombre")}") +
                                Ui.note(
                                    when {
                                        bool(m, "reservada") -> "Reservada"
                                        !libre -> "Ocupada · ${min / 60} h ${min % 60} min"
                                        else -> "Libre"
                                    }
                                ) +
                                (if (int(m, "mesa_logica") != int(m, "numeromesa")) Ui.note("Unida a mesa ${text(m, "mesa_logica")}") else "") +
                                (if (!libre) Ui.note(
                                    "${text(m, "nombre_mesero")} · ${int(m, "comensales")} comensales\n" +
                                        "${quantity(m, "platillos")} productos · Total ${Decimal.parse(text(m, "total").ifBlank { "0" }).money()}\n" +
                                        "Por servir: ${quantity(m, "por_servir")} · Por imprimir: ${quantity(m, "por_imprimir")}"
                                ) else "") +
                                Ui.button("Abrir cuenta", "mesaSeleccionar", mapOf("mesa" to int(m, "numeromesa")))
                        )
                    } + "</div>"
            }
            "impresionEstado" -> {
                val pending = bool(data, "pendiente")
                // A pending request takes priority, then "ok", and otherwise the user is asked to
                // check the printer.
                title = when {
                    pending -> "Solicitud enviada"
                    bool(data, "ok") -> "Comanda enviada"
                    else -> "Revisar impresión"
                }
                body = Ui.card(
                    Ui.note(
                        if (pending) "Esperando la respuesta de la computadora. Puedes continuar usando la aplicación."
                        else text(data, "mensaje")
                    ) +
                        Ui.button("Actualizar estado", "impresionConsultar", secondary = true) +
                        Ui.button("Volver a la cuenta", "carrito") +
                        Ui.button("Mesas", "ir", mapOf("pantalla" to "mesas"), true)
                )
            }
            "partidaCantidad" -> {
                title = text(data, "descripcion") + " · " + text(data, "modo")
                body = Ui.card(
                    Ui.form(
                        "partidaCantidadGuardar",
                        Ui.hidden("i", long(data, "i")) +
                            (if (text(data, "modo") == "eliminar")
                                Ui.hidden("cantidad", "0") + Ui.note("¿Eliminar esta partida de la cuenta?")
                            else Ui.input(
                                "cantidad",
                                "Cantidad resultante",
                                text(data, "nueva"),
                                "number",
                                true
                            )) +
                                Ui.input(
                                    "clave",
                                    "Clave de autorización (si Ventas la requiere)",
                                    "",
                                    "password"
                                ) +
                                Ui.input("motivo", "Motivo de cancelación (si corresponde)"),
                        "Confirmar"
                    )
                )
            }
            else -> error("Pantalla todavía no implementada: $route")
        }
        // The notice card goes above the body.
        return Ui.page(
            title,
            context,
            (if (mensaje.isEmpty()) "" else Ui.card(Ui.note(mensaje))) + body
        )
    }

    /**
     * Removes trailing zeros and then a trailing dot from the decimal text, so a value rendered as
     * 2.500 shows as 2.5.
     */
    private fun quantity(value: Map<String, Any?>, key: String): String =
        Decimal.parse(text(value, key).ifBlank { "0" }).sql().trimEnd('0').trimEnd('.')
}
