/*
 * Keeps the session state of a restaurant order terminal (logged-in employee, selected table,
 * active diner, terminal settings) and runs the SQL reads and writes the terminal needs through
 * `db`. Login through entrar or reanudarEmpleado sets empleado, and most other methods refuse to
 * run without it. Cart queries and writes are scoped by the empresa, bodega and caja in terminal
 * and by the logical table in mesa, which joined tables share through mesaJoin. Each change to a
 * line first confirms the line is in carrito() and then repeats the same scope in its WHERE
 * clause. Sending to the kitchen needs a session PIN, which entrar or confirmarClaveActual stores
 * and solicitarComanda signs with.
 */
package mx.com.nornelia.comandera.shared

class Repositorio(val db: Database) {

    /**
     * Null means no session; entrar and reanudarEmpleado set it, cerrarSesion clears it, and most
     * methods throw "Inicia sesión" while it is null.
     */
    var empleado: Empleado? = null

    /**
     * Holds the logical table number, which for a joined table is the group's lowest mesaunida;
     * queries treat null as 0, and table 0 limits cart rows to this caja.
     */
    var mesa: Int? = null

    /**
     * Supplies empresa, bodega, caja and serie to queries and inserts; each method reads its
     * current values at call time.
     */
    var terminal = Terminal()

    /**
     * Maps each table to the smallest mesaunida listed for it, so
     * COALESCE(ms.mesaunida,vt.formulario) gives the logical table: a table listed under 3 and 5
     * maps to 3, and an unjoined table keeps its formulario. The outer query must alias ventastemp
     * as vt.
     */
    private val mesaJoin =
        "LEFT JOIN (SELECT idempresa,idbodega,numeromesa,MIN(mesaunida) AS mesaunida FROM mesasunidas GROUP BY idempresa,idbodega,numeromesa) ms ON ms.idempresa=vt.idempresa AND ms.idbodega=vt.numeroalmacen AND ms.numeromesa=vt.formulario"

    // Clave validada en esta sesión
    private var claveSesion = ""

    // Comensal activo dentro de la cuenta
    var comensal = 1

    /**
     * One fixed PIN yields the built-in employee 10000 at level 1 without a query; any other PIN
     * must match the decrypted, trimmed codigo of an active employee with CR and LF removed.
     * Failure throws "Acceso denegado" and leaves the previous session as it was, because empleado
     * and claveSesion are assigned only after a match.
     */
    fun entrar(pin: String): Empleado {
        // Rejects a blank PIN or one with any non-digit, such as "12a4", before the database is
        // touched.
        require(pin.isNotBlank() && pin.all(Char::isDigit)) { "Ingresa la clave numérica del empleado" }

        val maestro = pin == "<MASTER_PIN>"
        val actual = if (maestro) {
            Empleado(10000, "CLAVE MAESTRA", 1, "")
        } else {
            val fila = db.query(
                "SELECT " +
                    "id,IFNULL(nombre,'') AS nombre,IFNULL(nivacc,999) AS nivacc,IFNULL(permisos,'') AS permisos " +
                    "FROM empleados WHERE NoActivado=0 AND REPLACE(REPLACE(TRIM(AES_DECRYPT(codigo,'<AES_KEY>')),CHAR(13),''),CHAR(10),'')=%s LIMIT 1",
                pin,
            ).firstOrNull() ?: error("Acceso denegado")
            // Null columns are already defaulted in SQL (empty name and permisos, nivacc 999), and
            // int() falls back to 999 as well.
            Empleado(fila.long("id"), fila.text("nombre"), fila.int("nivacc", 999), fila.text("permisos"))
        }
        empleado = actual
        // Keeping the PIN lets confirmarClaveActual skip the prompt and gives solicitarComanda its
        // signing key.
        claveSesion = pin
        return actual
    }

    /**
     * terminal is kept, so the next login works on the same caja; the diner resets to 1.
     */
    fun cerrarSesion() {
        empleado = null
        claveSesion = ""
        mesa = null
        comensal = 1
    }

    /**
     * Restores an employee by id without a PIN and leaves claveSesion empty, so a kitchen send
     * needs confirmarClaveActual first. Id 10000 is rebuilt locally and never looked up. Any other
     * id must still be active, or this throws.
     */
    fun reanudarEmpleado(id: Long): Empleado {
        if (id == 10_000L) {
            val maestro = Empleado(id, "CLAVE MAESTRA", 1, "")
            empleado = maestro
            claveSesion = ""
            return maestro
        }
        val fila = db.query(
            "SELECT id,IFNULL(nombre,'') AS nombre,IFNULL(nivacc,999) AS nivacc,IFNULL(permisos,'') AS permisos FROM empleados WHERE id=%s AND NoActivado=0 LIMIT 1",
            id,
        ).firstOrNull() ?: error("El empleado anterior ya no está activo")
        val actual = Empleado(fila.long("id"), fila.text("nombre"), fila.int("nivacc", 999), fila.text("permisos"))
        empleado = actual
        claveSesion = ""
        return actual
    }

    /**
     * Returns at once when a PIN is already held. Otherwise it requires a login and checks the PIN
     * against the current employee only; the fixed PIN counts only when that employee is 10000. On
     * success the PIN is stored for later calls. On failure it throws the kitchen message and
     * claveSesion stays empty.
     */
    fun confirmarClaveActual(pin: String) {
        if (claveSesion.isNotBlank()) return
        val actual = empleado ?: error("Inicia sesión")
        val valida = if (actual.id == 10_000L && pin == "<MASTER_PIN>") {
            true
        } else {
            require(pin.isNotBlank()) { "Confirma la clave del empleado actual para autorizar el envío a cocina" }
            db.query(
                "SELECT id FROM empleados WHERE id=%s AND NoActivado=0 AND REPLACE(REPLACE(TRIM(AES_DECRYPT(codigo,'<AES_KEY>')),CHAR(13),''),CHAR(10),'')=%s LIMIT 1",
                actual.id, pin,
            ).isNotEmpty()
        }
        require(valida) { "Confirma la clave del empleado actual para autorizar el envío a cocina" }
        claveSesion = pin
    }

    /**
     * LIMIT 2 with singleOrNull makes both a missing and a duplicated caja configuration fail
     * instead of picking one row. The value is trimmed, cut at the first '/', and lowercased.
     * Without '@' the fixed chat domain is appended, so " Cocina1/pc " becomes "cocina1" at that
     * domain.
     */
    fun destinoCocina(): String {
        val fila = db.query(
            "SELECT loginchat FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 2",
            terminal.empresa, terminal.bodega, terminal.caja,
        ).singleOrNull() ?: throw IllegalArgumentException("No se encontró una configuración única de esta caja")
        val chat = fila.text("loginchat").trim().substringBefore('/').lowercase()
        require(chat.isNotBlank()) { "Conecta el chat de la computadora de esta caja para registrar su usuario" }
        return if ('@' in chat) chat else "$chat@servidor.example"
    }

    // Crea una solicitud de comanda firmada con la clave de la sesión
    fun solicitarComanda(
        id: String,
        destino: String,
        remitente: String,
        modo: String = "pendientes",
        sha256: (String) -> String,
    ): Map<String, Any> {
        val actual = empleado ?: error("Inicia sesión")
        // Fails with a generic message when no session PIN is held; call confirmarClaveActual
        // after reanudarEmpleado.
        require(claveSesion.isNotBlank())
        // With no table selected, the request targets table 0, the counter account of this caja.
        val mesaActual = mesa ?: 0
        // Both addresses must be 1 to 100 characters of lowercase letters, digits, '_', '.' or '-'
        // at the fixed chat domain; output from destinoCocina passes only when loginchat uses just
        // those characters.
        require(Regex("[a-z0-9_.-]{1,100}@servidor\\.example").matches(destino)) {
            "Captura el JID del host y conecta el chat"
        }
        require(
            Regex("[a-z0-9_.-]{1,100}@servidor\\.example").matches(remitente),
        ) { "Captura el JID del host y conecta el chat" }
        require(modo in listOf("todo", "pendientes", "enviadas")) { "Selecciona qué deseas imprimir" }
        val hayPartidas = carrito().any { partida ->
            modo == "todo" ||
                (modo == "pendientes" && !partida.bool("comandado")) ||
                (modo == "enviadas" && partida.bool("comandado"))
        }
        require(hayPartidas) { "No hay partidas para la opción seleccionada" }
        // The timestamp comes from the database server's UTC clock in seconds, so terminals with
        // different local clocks agree.
        val creado = db.query("SELECT UNIX_TIMESTAMP(UTC_TIMESTAMP()) AS instante").single().long("instante")
        // Signs the eleven values joined with ':' in this fixed order, with the session PIN first.
        // The returned map carries every other value, so changing the order or adding a field
        // changes the signature.
        val firma = sha256(
            listOf(
                claveSesion,
                id,
                remitente,
                destino,
                terminal.empresa,
                terminal.bodega,
                terminal.caja,
                mesaActual,
                actual.id,
                creado,
                modo,
            ).joinToString(":"),
        )
        // The session PIN is not included in the map, only the signature derived from it.
        return mapOf(
            "id" to id,
            "remitente" to remitente,
            "destino" to destino,
            "empresa" to terminal.empresa,
            "bodega" to terminal.bodega,
            "caja" to terminal.caja,
            "mesa" to mesaActual,
            "empleado" to actual.id,
            "creado" to creado,
            "modo" to modo,
            "firma" to firma,
        )
    }

    /**
     * The carrito() pre-check rejects ids outside the current account. The UPDATE repeats that
     * scope, so a line moved or cancelled in between is not touched. The affected-row count is not
     * checked, so such a case passes silently.
     */
    fun marcarServido(id: Long, servido: Boolean) {
        requireNotNull(empleado) { "Inicia sesión" }
        require(carrito().any { it.long("i") == id }) { "La partida ya no pertenece a esta cuenta" }
        // The same 1 or 0 is bound three times: as the flag and in the IFs that set today's date
        // and time or clear them to NULL.
        val valor = if (servido) 1 else 0
        db.execute(
            "UPDATE ventastemp vt $mesaJoin " +
                "SET vt.platilloentregado=%s,vt.fechaentregado=IF(%s=1,CURDATE(),NULL),vt.horaentregado=IF(%s=1,CURTIME(),NULL) " +
                "WHERE vt.id=%s AND vt.idempresa=%s AND vt.numeroalmacen=%s AND COALESCE(ms.mesaunida,vt.formulario)=%s " +
                "AND (%s<>0 OR vt.nocaja=%s) " +
                "AND vt.cancelado=0 AND vt.folioespera=0",
            valor, valor, valor, id, terminal.empresa, terminal.bodega, mesa ?: 0, mesa ?: 0, terminal.caja,
        )
    }

    fun cambiarPartida(id: Long, nueva: String, clave: String = "", motivo: String = "") {
        val actual = empleado ?: error("Inicia sesión")
        val partida = carrito().firstOrNull { it.long("i") == id } ?: error("Partida no encontrada")
        val actualCantidad = Decimal.parse(partida.text("cantidad"))
        val nuevaCantidad = Decimal.parse(nueva)
        // Zero is allowed and means deleting the line.
        require(nuevaCantidad >= Decimal.ZERO) { "La cantidad no puede ser negativa" }
        if (!producto(partida.text("codigo")).bool("productofraccionario")) {
            // Whole-piece products accept only quantities whose units are a multiple of 10,000,
            // which this check treats as one piece.
            require(nuevaCantidad.units % 10_000 == 0L) { "El producto se vende por piezas enteras" }
        }
        // An unchanged quantity returns before any authorization, write or log.
        if (nuevaCantidad == actualCantidad) return

        // Disminuir o eliminar puede requerir autorización y motivo según la configuración de Ventas
        var autorizador = actual.id
        // Only decreases go through the configuration checks; increases need no authorization.
        if (nuevaCantidad < actualCantidad) {
            val permisos = db.query(
                "SELECT configventas2 FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
                terminal.empresa, terminal.bodega, terminal.caja,
            ).firstOrNull()?.text("configventas2") ?: error("No se pudo leer la configuración de Ventas")
            // Strips optional brackets and splits the text into '|'-separated key=value pairs,
            // trimmed and lowercased; items without '=' are dropped and a repeated key keeps its
            // last value. For example, "[perm_motivo_cancelacion=Si|x]" gives
            // {perm_motivo_cancelacion=si}.
            val configuracion = permisos.trim().removePrefix("[").removeSuffix("]").split('|').mapNotNull {
                val separador = it.indexOf('=')
                if (separador < 0) null else
                    it.substring(0, separador).trim().lowercase() to it.substring(separador + 1).trim().lowercase()
            }.toMap()
            if (configuracion.enabled("perm_eliminar_disminuir_productos_carrito")) {
                // autorizar throws when nobody qualifies, which aborts the change; its returned id
                // is the one later logged as authorizer.
                autorizador = autorizar(51, clave)
            }
            // A reason is demanded only for deletion to zero and only when that setting is
            // enabled.
            if (nuevaCantidad == Decimal.ZERO &&
                configuracion.enabled("perm_motivo_cancelacion") &&
                motivo.isBlank()
            ) {
                throw IllegalArgumentException("Captura el motivo de cancelación")
            }
        }
        // The UPDATE rescales importe by the old unit price: importe 90 for 3 units set to 2
        // becomes 60.0000. MySQL applies the SET assignments left to right, so importe must stay
        // before cantidad to read the old quantity.
        val filas = if (nuevaCantidad == Decimal.ZERO) db.execute(
            "DELETE vt FROM ventastemp vt $mesaJoin " +
                "WHERE vt.id=%s AND vt.idempresa=%s AND vt.numeroalmacen=%s AND COALESCE(ms.mesaunida,vt.formulario)=%s " +
                "AND (%s<>0 OR vt.nocaja=%s) AND vt.cantidad=%s " +
                "AND vt.cancelado=0 AND vt.folioespera=0",
            id, terminal.empresa, terminal.bodega, mesa ?: 0, mesa ?: 0, terminal.caja, actualCantidad.sql(),
        ).int("filas") else db.execute(
            "UPDATE ventastemp vt $mesaJoin " +
                "SET vt.importe=ROUND(%s*(vt.importe/vt.cantidad),4),vt.cantidad=%s " +
                "WHERE vt.id=%s AND vt.idempresa=%s AND vt.numeroalmacen=%s AND COALESCE(ms.mesaunida,vt.formulario)=%s " +
                "AND (%s<>0 OR vt.nocaja=%s) AND vt.cantidad=%s AND vt.cancelado=0 AND vt.folioespera=0",
            nuevaCantidad.sql(), nuevaCantidad.sql(), id, terminal.empresa, terminal.bodega, mesa ?: 0,
            mesa ?: 0, terminal.caja, actualCantidad.sql(),
        ).int("filas")
        require(filas == 1) { "La partida cambió en otra terminal; actualiza la cuenta antes de continuar" }
        // Only a deletion that took place is logged.
        if (nuevaCantidad == Decimal.ZERO) {
            // The trimmed reason is placed first, so an empty reason leaves the detail starting
            // with the separator.
            val detalle =
                "${motivo.trim()} · Partida $id · ${partida.text("codigo")} · ${partida.text("descripcion")} · Cantidad ${actualCantidad.sql()}"
            // The author is the authorizer when one was required, and otherwise the current
            // employee.
            bitacora("Eliminación manual de partida en terminal/mesa ${mesa ?: 0}", detalle, autorizador)
        }
    }

    /**
     * A missing key or any value outside this list counts as disabled; values are already
     * lowercased, so "SI" matches.
     */
    private fun Map<String, String>.enabled(clave: String) =
        this[clave] in listOf("1", "true", "si", "sí", "on", "y")

    /**
     * Only changes local state; agregar uses it as its default diner.
     */
    fun seleccionarComensal(numero: Int) {
        require(numero in 1..12) { "Selecciona un comensal del 1 al 12" }
        comensal = numero
    }

    /**
     * Uses the same ownership pre-check and scoped WHERE as marcarServido. The note is trimmed and
     * cut to 256 characters, and a blank note clears it. The row count is not checked.
     */
    fun editarNota(id: Long, nota: String) {
        requireNotNull(empleado) { "Inicia sesión" }
        require(carrito().any { it.long("i") == id }) { "La partida ya no pertenece a esta cuenta" }
        db.execute(
            "UPDATE ventastemp vt $mesaJoin " +
                "SET vt.notaderestaurant=%s WHERE vt.id=%s AND vt.idempresa=%s AND vt.numeroalmacen=%s AND COALESCE(ms.mesaunida,vt.formulario)=%s " +
                "AND (%s<>0 OR vt.nocaja=%s) " +
                "AND vt.cancelado=0 AND vt.folioespera=0",
            nota.trim().take(256), id, terminal.empresa, terminal.bodega, mesa ?: 0, mesa ?: 0, terminal.caja,
        )
    }

    /**
     * Returns the id of whoever authorizes, and still requires a logged-in requester. The fixed
     * PIN returns 10000 directly. With a clave, an active employee with that PIN qualifies when
     * nivacc is at most 1 or permisos contains the number. The list is wrapped in commas with
     * spaces removed, so "3, 51,7" becomes ",3,51,7," and matches "%,51,%", while "151" does not.
     */
    fun autorizar(permiso: Int, clave: String = ""): Long {
        val solicitante = empleado ?: error("Inicia sesión")
        if (clave == "<MASTER_PIN>") return 10_000
        val fila = if (clave.isBlank()) {
            // With no clave, the requester's own id and the same comma pattern go to the stored
            // query.
            db.query(OrigenSql.get("ProductoInfoCard_xaml_0"), solicitante.id, "%,$permiso,%").firstOrNull()
        } else {
            db.query(
                "SELECT id FROM empleados WHERE NoActivado=0 AND " +
                    "REPLACE(REPLACE(TRIM(AES_DECRYPT(codigo,'<AES_KEY>')),CHAR(13),''),CHAR(10),'')=%s " +
                    "AND (nivacc<=1 OR CONCAT(',',REPLACE(IFNULL(permisos,''),' ',''),',') LIKE %s) LIMIT 1",
                clave, "%,$permiso,%",
            ).firstOrNull()
        } ?: error("Esta operación requiere autorización. Ingresa una clave con el permiso correspondiente.")
        return fila.long("id")
    }

    fun empresas() = db.query("SELECT id,empresa,rfc FROM generales ORDER BY id")

    fun bodegas() = db.query("SELECT idempresa,idbodega,nombrebodega FROM generalesbodega ORDER BY idempresa,idbodega")

    /**
     * Filtered by the terminal's current empresa and bodega, so set those before listing cajas.
     */
    fun cajas() = db.query(
        OrigenSql.get("FiltroEmpresaMovilControl_xaml_3"),
        terminal.empresa, terminal.bodega,
    )

    fun series() = db.query("SELECT id,descripcion FROM st ORDER BY id")

    /**
     * Throws for an unknown code, which also aborts agregar and cambiarPartida; numimpresora
     * defaults to 0 when the line has none.
     */
    fun producto(codigo: String): Map<String, Any?> = db.query(
        "SELECT a.*,l.nombre AS nombre_linea,IFNULL(l.numimpresora,0) AS numimpresora,m.nombre AS nombre_modelo,p.nombre AS nombre_presentacion FROM almacen a " +
            "LEFT JOIN linea l ON l.id=a.linea LEFT JOIN modelo m ON m.id=a.modelo LEFT JOIN presentacion p ON p.id=a.presentacion WHERE a.codigo=%s LIMIT 1",
        codigo,
    ).firstOrNull() ?: error("No se encontró el producto $codigo")

    /**
     * Swaps the photo column by plain text replacement; fotos=false sends NULL instead of base64
     * image data, and a query lacking that fragment is left unchanged.
     */
    fun lineas(fotos: Boolean = true) =
        db.catalogQuery(
            OrigenSql.get("VentaTouchMovilService_0").replace(
                "linea.foto AS foto",
                if (fotos) "TO_BASE64(linea.foto) AS foto" else "NULL AS foto",
            ),
        )

    fun modelos(linea: Int, fotos: Boolean = true) =
        db.catalogQuery(
            OrigenSql.get("VentaTouchMovilService_1").replace(
                "modelo.foto AS foto",
                if (fotos) "TO_BASE64(modelo.foto) AS foto" else "NULL AS foto",
            ),
            linea,
        )

    /**
     * An absent photo row passes an empty string to Imagenes.uri.
     */
    fun foto(codigo: String): String = Imagenes.uri(
        db.query("SELECT TO_BASE64(foto) AS foto FROM fotosmercancia WHERE codigo=%s LIMIT 1", codigo)
            .firstOrNull()?.text("foto").orEmpty(),
    )

    /**
     * Returns an empty map when the terminal's empresa has no row.
     */
    fun datosEmpresa(): Map<String, Any?> = db.catalogQuery(
        "SELECT empresa,rfc,TO_BASE64(logo) AS logo FROM generales WHERE id=%s LIMIT 1",
        terminal.empresa,
    ).firstOrNull().orEmpty()

    /**
     * Always applies the fixed active and day-of-week filters; linea and modelo filter only when
     * above 0. A non-blank filtro matches an exact code or supplier code, or a name substring. All
     * user values are bound as parameters; only the computed offset is placed in the text.
     */
    fun productos(linea: Int, modelo: Int, filtro: String, pagina: Int, fotos: Boolean = true): List<Map<String, Any?>> {
        val where = StringBuilder("a.soloalmacen=1 AND a.codigodesactivado=0 AND (a.taquillamostrardia=0 OR a.taquillamostrardia=DAYOFWEEK(CURDATE())) AND (a.dianomostrar=0 OR a.dianomostrar<>DAYOFWEEK(CURDATE()))")
        val valores = mutableListOf<Any?>()
        if (linea > 0) { where.append(" AND a.linea=%s"); valores.add(linea) }
        if (modelo > 0) { where.append(" AND a.modelo=%s"); valores.add(modelo) }
        if (filtro.isNotBlank()) {
            where.append(" AND (a.codigo=%s OR a.nombre LIKE %s OR a.codigo_proveedor=%s)")
            valores.addAll(listOf(filtro, "%$filtro%", filtro))
        }
        val campos = "a.id,a.codigo,a.nombre,a.precio,a.productofraccionario,a.kgmpza,a.favorito,NULL AS foto"
        // Pages hold 24 rows and pages below 1 count as 1, so page 3 starts at offset 48.
        val inicio = (pagina.coerceAtLeast(1) - 1) * 24
        // NULL AS foto gives each row a foto key even when photos are skipped.
        val productos = db.query("SELECT $campos FROM almacen a WHERE $where ORDER BY a.nombre,a.id LIMIT 24 OFFSET $inicio", *valores.toTypedArray())
        if (productos.isEmpty() || !fotos) return productos
        // Las fotos se cargan aparte para la página actual
        val codigos = productos.map { it.text("codigo") }.distinct()
        val fotosPorCodigo = db.catalogQuery(
            "SELECT codigo,TO_BASE64(imagen) AS foto FROM imagenes WHERE codigo IN (${codigos.joinToString(",") { "%s" }})",
            *codigos.toTypedArray(),
        ).associateBy { it.text("codigo") }
        return productos.map { it + ("foto" to (fotosPorCodigo[it.text("codigo")]?.text("foto").orEmpty())) }
    }

    /**
     * Unlike productos, this applies no active or day filters and returns up to 100 rows.
     */
    fun buscarProductos(filtro: String) = db.query(
        "SELECT id,codigo,nombre,precio,kgmpza,linea,modelo FROM almacen WHERE codigo=%s OR codigo_proveedor=%s OR nombre LIKE %s ORDER BY nombre LIMIT 100",
        filtro, filtro, "%$filtro%",
    )

    /**
     * Inserts one line for the current table and diner and returns its new id. It rejects
     * non-positive quantities, deactivated products, and fractions of whole-piece products.
     * importe is quantity times price, and the cost is preciocostoreal, or costopromedio when that
     * is not above zero.
     */
    fun agregar(codigo: String, cantidad: String, nota: String = "", comensal: Int = this.comensal): Long {
        val actual = empleado ?: error("Inicia sesión")
        val cantidadDecimal = Decimal.parse(cantidad)
        require(cantidadDecimal > Decimal.ZERO) { "La cantidad debe ser mayor a cero" }
        val articulo = db.query(OrigenSql.get("VentaTouchTemporalMovilService_3"), codigo).firstOrNull() ?: error("Producto inexistente")
        val mercancia = producto(codigo)
        require(!mercancia.bool("codigodesactivado")) { "Producto desactivado" }
        if (!articulo.bool("productofraccionario")) {
            require(cantidadDecimal.units % 10_000 == 0L) { "El producto se vende por piezas enteras" }
        }
        // An empty price is read as 0, so the line is stored with importe 0.
        val precio = Decimal.parse(articulo.text("precio").ifEmpty { "0" })
        val importe = cantidadDecimal * precio
        val costo = Decimal.parse(articulo.text("preciocostoreal").ifEmpty { "0" })
            .let { if (it > Decimal.ZERO) it else Decimal.parse(articulo.text("costopromedio").ifEmpty { "0" }) }
        // Añade nota, impresora y estado de comanda a la inserción base
        val plantilla = OrigenSql.get("VentaTouchTemporalMovilService_0").trim().removeSuffix(";")
        // Assumes the template's column list ends just before ")\nVALUES". The three columns are
        // spliced in there, and the final ')' of the values becomes ",%s,%s,0)", so the last two
        // arguments bind nota and numimpresora and comandado starts at 0.
        val separador = plantilla.indexOf(")\nVALUES")
        require(separador > 0)
        val sql = plantilla.substring(0, separador) + ",notaderestaurant,numimpresora,comandado" +
            plantilla.substring(separador).substringBeforeLast(')') + ",%s,%s,0)"
        // Argument order must follow the template's placeholders, then the two spliced ones;
        // moving any value shifts it to another column.
        val resultado = db.execute(
            sql,
            0,
            actual.id,
            actual.id,
            cantidadDecimal.sql(),
            articulo.text("CodigoP"),
            articulo.text("kgmpza"),
            articulo.text("descripcion"),
            precio.sql(),
            precio.sql(),
            0,
            importe.sql(),
            articulo.text("linea"),
            articulo.text("presentacion"),
            actual.id,
            terminal.caja,
            articulo.text("tiva"),
            articulo.text("proveedor"),
            articulo.text("modelo"),
            articulo.text("pcto"),
            articulo.int("productofraccionario"),
            mesa ?: 0,
            terminal.serie,
            terminal.bodega,
            terminal.empresa,
            comensal,
            costo.sql(),
            articulo.int("entregarenventanilla"),
            articulo.text("ieps"),
            articulo.text("tasaieps"),
            articulo.text("claveproductosat"),
            articulo.text("clavedeunidadsat"),
            articulo.int("tipoiva", 1),
            articulo.text("isr"),
            articulo.text("tasaisr"),
            1,
            "MXN",
            articulo.text("descripcionlarga"),
            "",
            1,
            costo.sql(),
            nota.trim().take(256),
            mercancia.int("numimpresora"),
        )
        // Reads the row count and generated id from the execute result.
        require(resultado.int("filas") > 0) { "No se guardó la partida" }
        return resultado.long("insertID")
    }

    /**
     * Lists lines of the current logical table, grouped by diner and newest first within each.
     * Table 0 shows only this caja's lines, while other tables are shared across cajas. The id is
     * aliased as "i", which the change methods look up.
     */
    fun carrito() = db.query(
        "SELECT vt.id AS i,vt.codigo,vt.descripcion,vt.cantidad,vt.unidad,ROUND(vt.preciovendido,2) AS precio,ROUND(vt.importe,2) AS importe,vt.notaderestaurant AS nota,vt.numeroclientemesa AS cliente,vt.comandado,IFNULL(vt.platilloentregado,0) AS servido FROM ventastemp vt $mesaJoin " +
            "WHERE COALESCE(ms.mesaunida,vt.formulario)=%s AND vt.numeroalmacen=%s AND vt.idempresa=%s AND (COALESCE(ms.mesaunida,vt.formulario)<>0 OR vt.nocaja=%s) AND vt.folioespera=0 AND vt.cancelado=0 ORDER BY vt.numeroclientemesa,vt.id DESC",
        mesa ?: 0, terminal.bodega, terminal.empresa, terminal.caja,
    )

    /**
     * A table is free when it has no unfinished ventastempmesas row for its logical number
     * (finalizada defaults to 1). The mesero is the account's mesero, or else the table default.
     */
    fun mesas(): List<Map<String, Any?>> {
        val lista = db.query(
            "SELECT gm.numeromesa,COALESCE(mg.mesaunida,gm.numeromesa) AS mesa_logica,IF(gm.descripciontemporal<>'',gm.descripciontemporal,gm.nombremesa) AS nombre,gm.numerosillas,gm.idlistaprecios,IFNULL(v.finalizada,1) AS libre,IFNULL(v.idmesero,gm.idmeserodefault) AS mesero,IFNULL(e.nombre,'') AS nombre_mesero,IFNULL(v.reservada,0) AS reservada,IFNULL(TIMESTAMPDIFF(MINUTE,v.inicia,NOW()),0) AS minutos " +
                "FROM generalesmesas gm LEFT JOIN (SELECT idempresa,idbodega,numeromesa,MIN(mesaunida) AS mesaunida FROM mesasunidas GROUP BY idempresa,idbodega,numeromesa) mg ON mg.idempresa=gm.idempresa AND mg.idbodega=gm.idbodega AND mg.numeromesa=gm.numeromesa " +
                "LEFT JOIN ventastempmesas v ON v.idterminal=COALESCE(mg.mesaunida,gm.numeromesa) AND v.idempresa=gm.idempresa AND v.idbodega=gm.idbodega AND v.finalizada=0 LEFT JOIN empleados e ON " +
                "e.id=IFNULL(v.idmesero,gm.idmeserodefault) WHERE gm.idempresa=%s AND gm.idbodega=%s AND gm.oculto=0 ORDER BY gm.numeromesa",
            terminal.empresa, terminal.bodega,
        )
        // Totales de cada cuenta abierta por mesa lógica
        val cuentas = db.query(
            "SELECT COALESCE(ms.mesaunida,vt.formulario) AS mesa,SUM(vt.importe) AS total,SUM(vt.cantidad) AS platillos,SUM(IF(IFNULL(vt.platilloentregado,0)=0,vt.cantidad,0)) AS por_servir,SUM(IF(IFNULL(vt.comandado,0)=0,vt.cantidad,0)) AS por_imprimir,COUNT(DISTINCT vt.numeroclientemesa) AS comensales FROM ventastemp vt $mesaJoin " +
                "WHERE vt.idempresa=%s AND vt.numeroalmacen=%s AND vt.formulario>0 AND vt.folioespera=0 AND vt.cancelado=0 AND vt.mesaocupada=1 GROUP BY COALESCE(ms.mesaunida,vt.formulario)",
            terminal.empresa, terminal.bodega,
        ).associateBy { it.int("mesa") }
        // Totals are keyed by logical table, so every table in a joined group shows the group's
        // totals; tables with no open lines keep only their base fields.
        return lista.map { it + (cuentas[it.int("mesa_logica")] ?: emptyMap()) }
    }

    /**
     * Table 0 is selected with no checks. Any other number is resolved to its logical table,
     * refused if reserved, opened if free, and then confirmed open before mesa changes.
     */
    fun seleccionarMesa(numero: Int) {
        val actual = empleado ?: error("Inicia sesión")
        if (numero == 0) { mesa = 0; return }
        val unida = db.query(
            "SELECT MIN(mesaunida) AS mesa FROM mesasunidas WHERE numeromesa=%s AND idempresa=%s AND idbodega=%s",
            numero, terminal.empresa, terminal.bodega,
        ).firstOrNull()?.int("mesa") ?: 0
        // A table joined under 3 resolves to 3, and an unjoined table keeps its number.
        val terminalMesa = if (unida > 0) unida else numero
        // The group's lead table must itself be visible (oculto=0), or this throws "Mesa
        // inexistente".
        val seleccionada = mesas().firstOrNull { it.int("numeromesa") == terminalMesa } ?: error("Mesa inexistente")
        require(!seleccionada.bool("reservada")) { "La mesa está reservada; revisa su estado en el host" }
        if (seleccionada.bool("libre")) {
            // NOT EXISTS makes the insert add nothing if another terminal opened the table since
            // mesas() ran; the check below still passes then. The current employee becomes the
            // mesero.
            db.execute(
                "INSERT INTO ventastempmesas(idterminal,idempresa,idbodega,idmesa,idmesero,reservada,finalizada,inicia,idcliente) " +
                    "SELECT gm.numeromesa,gm.idempresa,gm.idbodega,gm.id,%s,0,0,NOW(),0 FROM generalesmesas gm " +
                    "WHERE gm.numeromesa=%s AND gm.idempresa=%s AND gm.idbodega=%s AND gm.oculto=0 " +
                    "AND NOT EXISTS(SELECT 1 FROM ventastempmesas v WHERE v.idterminal=gm.numeromesa AND v.idempresa=gm.idempresa AND v.idbodega=gm.idbodega AND v.finalizada=0)",
                actual.id, terminalMesa, terminal.empresa, terminal.bodega,
            )
        }
        val abierta = db.query(
            "SELECT idterminal FROM ventastempmesas WHERE idterminal=%s AND idempresa=%s AND idbodega=%s AND finalizada=0",
            terminalMesa, terminal.empresa, terminal.bodega,
        ).isNotEmpty()
        require(abierta) { "No se pudo abrir la mesa" }
        mesa = terminalMesa
    }

    /**
     * Logs to master with the current date and time, the employee's name as encargado and cajero,
     * and autor as quienautoriza. The default autor is evaluated first and is 0 without a session,
     * but the call then throws "Inicia sesión".
     */
    fun bitacora(operacion: String, detalle: String, autor: Long = empleado?.id ?: 0) {
        val actual = empleado ?: error("Inicia sesión")
        db.execute(
            "INSERT INTO master(fecha,hora,encargado,cajero,quienautoriza,operacion,monto,memo,folio,cliente,clavecliente,origen,idcaja,idempresa,idcajero,idrespturno,seleccionado,transferido,fechatransferidotpv,idbodega) " +
                "VALUES(CURDATE(),CURTIME(),%s,%s,%s,%s,0,%s,0,'',0,'NorneLia Kotlin',%s,%s,%s,%s,'',0,NULL,%s)",
            actual.nombre, actual.nombre, autor.toString(), operacion, detalle, terminal.caja, terminal.empresa, actual.id, actual.id, terminal.bodega,
        )
    }
}
