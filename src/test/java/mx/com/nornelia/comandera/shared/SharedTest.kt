package mx.com.nornelia.comandera.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedTest {
    private fun falla(f: () -> Unit) = assertTrue(runCatching(f).isFailure)

    @Test
    fun jsonRoundTrip() {
        val t = """{"a":[1,2.5,-3e2,true,null],"b":{"c":"x\"\\\n\u00e9\ud83c\udf2e"},"n":9007199254740993}"""
        val v = Json.obj(t)
        assertEquals(listOf(1L, 2.5, -300.0, true, null), v["a"])
        assertEquals("x\"\\\né🌮", (v["b"] as Map<*, *>)["c"])
        assertEquals(9007199254740993L, v["n"])
        assertEquals(v, Json.parse(Json.stringify(v)))
        assertEquals(listOf("z", "a"), Json.obj("""{"z":1,"a":2}""").keys.toList())
        assertEquals(emptyMap<String, Any?>(), Json.obj("  "))
        falla { Json.obj("[1]") }
        falla { Json.parse("{\"a\":1,}") }
    }

    @Test
    fun valores() {
        val m = mapOf("s" to "1", "n" to 1L, "b" to true, "t" to "TRUE", "z" to "0.0000", "p" to "3306",
            "d" to "12.7", "x" to "abc", "nul" to null, "big" to "9007199254740993")
        assertTrue(bool(m, "s") && bool(m, "n") && bool(m, "b") && bool(m, "t"))
        assertFalse(bool(m, "z") || bool(m, "x") || bool(m, "nul"))
        assertEquals(3306, int(m, "p"))
        assertEquals(12, m.int("d"))
        assertEquals(7, int(m, "x", 7))
        assertEquals(999, m.int("nul", 999))
        assertEquals(9007199254740993L, long(m, "big"))
        assertEquals("", text(m, "nul"))
        assertEquals("1", m.text("n"))
    }

    @Test
    fun database() {
        val enviados = mutableListOf<Pair<String, String>>()
        val db = Database(object : Plataforma {
            override fun call(operation: String, payload: String): String {
                enviados += operation to payload
                return if (operation == "execute") """{"filas":1,"insertID":42}""" else """[{"id":"7","v":null}]"""
            }
        })
        assertEquals(listOf(mapOf("id" to "7", "v" to null)), db.query("SELECT %s", "a\"b", 2L))
        assertEquals("query" to """{"sql":"SELECT %s","params":["a\"b",2]}""", enviados[0])
        val r = db.execute("UPDATE t", null)
        assertEquals(1 to 42L, r.int("filas") to r.long("insertID"))
        assertEquals("execute" to """{"sql":"UPDATE t","params":[null]}""", enviados[1])
        db.catalogQuery("SELECT 1")
        assertEquals("catalogQuery", enviados[2].first)
    }

    @Test
    fun ui() {
        val p = Ui.page("<T&'>", "", Ui.note("a\nb"))
        assertTrue(p.contains("&lt;T&amp;&#39;&gt;") && !p.contains("<T&'>"))
        assertTrue(p.contains("data-action='atras'") && p.contains("data-action='menu'"))
        assertTrue(p.contains("a<br>b") && p.contains("Android.event"))
        val b = Ui.button("X", "ir", mapOf("q" to "it's"), true)
        assertTrue(b.contains("class='secondary'"))
        assertTrue(b.contains("data-payload='{&quot;q&quot;:&quot;it&#39;s&quot;}'"))
    }

    @Test
    fun actualizaciones() {
        assertTrue(Actualizaciones.comparar("1.0.10", "1.0.9") > 0)
        assertTrue(Actualizaciones.comparar("1.0.2", "1.1") < 0)
        assertEquals(0, Actualizaciones.comparar("1.0", "1.0.0-beta"))
        assertTrue(Actualizaciones.obligatoria(mapOf("obligatoria" to "1")))
        assertFalse(Actualizaciones.obligatoria(mapOf("obligatoria" to false)))
    }

    @Test
    fun imagenes() {
        val png = Base64Codec.encode(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0))
        assertEquals(byteArrayOf(-119, 80, 78).toList(), Base64Codec.decode("iVBO").toList())
        assertEquals("data:image/png;base64,$png", Imagenes.uri(png.take(5) + "\n" + png.drop(5)))
        assertEquals("", Imagenes.uri(Base64Codec.encode("hola".encodeToByteArray())))
        assertEquals("", Imagenes.uri("no es base64!"))
        assertEquals("https://x/a.png", Imagenes.uri("https://x/a.png"))
        assertEquals("🦐", Imagenes.emoji("Cóctel de CAMARONES"))
        assertEquals("🍽", Imagenes.emoji("Especial"))
    }

    @Test
    fun decimal() {
        assertEquals(10000L, Decimal.parse("0.99995").units)
        assertEquals(12345L, Decimal.parse("1.23454").units)
        assertEquals("$1.24", Decimal(12350).money())
        assertEquals("-$1.23", Decimal(-12345).money())
        assertEquals(Decimal(6667), Decimal.parse("2") / Decimal.parse("3"))
        assertEquals(Decimal(-3333), Decimal.parse("-1") / Decimal.parse("3"))
        falla { Decimal(Long.MAX_VALUE) + Decimal(1) }
        falla { Decimal.parse("99999999999999999") }
    }

    @Test
    fun filtro() {
        val (sql, args) = Filtro("2024-02-01", "2024-01-01").where("v")
        assertTrue(sql.contains("DATE(v.fecha)>=DATE(%s)"))
        assertEquals(listOf("2024-01-01", "2024-02-01"), args)
        val h = Filtro("2024-01-01", "2024-01-03", horas = true, horaDesde = "08:00", horaHasta = "18:00").where("v")
        assertEquals(listOf("2024-01-01", "08:00", "2024-01-03", "18:00"), h.second)
        val z = Filtro("2024-01-01", "2024-01-01", empresa = 2, caja = 5).where("v")
        assertTrue(z.first.contains("v.idempresa=%s") && z.first.contains("v.nocaja=%s"))
        assertFalse(z.first.contains("numeroalmacen"))
        assertEquals(listOf<Any>(2, 5), z.second.drop(2))
    }
}
