/*
 * Checks CatalogoCache end to end. A loader runs once for a profile and query, and its answer is
 * then served again from memory and from a new cache on the same directory. The test also checks
 * that the photo is shrunk, that files expire by age and that clear empties the directory. The
 * counter cargas counts how many times the loader ran.
 */
package mx.com.nornelia.comandera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogoCacheTest {
    private val directorio = File(RuntimeEnvironment.getApplication().cacheDir, "prueba")

    private fun png(ancho: Int, alto: Int): String = ByteArrayOutputStream().also {
        Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /**
     * The photo is a 1000 by 500 PNG, sent as a data URI inside the row's "foto" field.
     */
    @Test fun copiasEnMemoriaYDiscoConMiniaturasQueCaducan() {
        var cargas = 0
        val datos = """[{"codigo":"1","foto":"data:image/png;base64,${png(1000, 500)}"}]"""
        val carga = { cargas++; datos }
        val cache = CatalogoCache(directorio)
        val primera = cache.get("perfil", "consulta", carga)
        assertEquals(primera, cache.get("perfil", "consulta", carga))
        // A new CatalogoCache on the same directory gets the answer from disk, so the loader still
        // counts 1.
        assertEquals(primera, CatalogoCache(directorio).get("perfil", "consulta", carga))
        assertEquals(1, cargas)
        val fila = JSONArray(primera).getJSONObject(0)
        val bytes = Base64.decode(fila.getString("foto"), Base64.DEFAULT)
        // The stored photo starts with the bytes that Imagenes reads as image/jpeg, so the PNG was
        // re-encoded.
        assertTrue(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
        val miniatura = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // 1000x500 becomes 320x160: the width is cut to 320 and the height scaled by the same
        // factor, keeping the 2:1 shape.
        assertEquals(320, miniatura.width)
        assertEquals(160, miniatura.height)
        // The key includes the profile, so the same query for another profile loads again.
        cache.get("otro perfil", "consulta", carga)
        assertEquals(2, cargas)
        // Every file is dated six minutes back; a new cache then treats them as expired and loads
        // a third time.
        directorio.listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - 6 * 60_000) }
        CatalogoCache(directorio).get("perfil", "consulta", carga)
        assertEquals(3, cargas)
        cache.clear()
        assertTrue(directorio.listFiles()!!.isEmpty())
        cache.get("perfil", "consulta", carga)
        assertEquals(4, cargas)
    }
}
