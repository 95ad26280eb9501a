/*
 * Memoizes a catalog JSON array for five minutes, first in an access-ordered memory map and then
 * in one file per key, and calls the loader only when both miss. Fresh results pass through
 * miniaturas before being stored, so both tiers hold the shrunken version. Memory is measured as
 * two bytes per character and evicted least-recently-used first, while the disk is pruned after
 * each write by age and then by total size.
 */
package mx.com.nornelia.comandera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Caché en memoria y en disco del catálogo JSON, con las imágenes "foto" y "logo" reducidas a miniaturas JPEG.
 *  La clave es el SHA-256 de scope y payload. */
class CatalogoCache(private val directory: File) {
    private val ttl = 5 * 60_000L; private val memoryByteLimit = 8 * 1024 * 1024
    private val diskByteLimit = 64 * 1024 * 1024L; private val entryByteLimit = 12 * 1024 * 1024L
    /**
     * With access order on, every get moves an entry to the end, so the first entry is always the
     * least recently used one.
     */
    private val memory = LinkedHashMap<String, Pair<Long, String>>(16, .75f, true); private var memoryBytes = 0L
    @Synchronized fun get(scope: String, payload: String, load: () -> String): String {
        val key = hash("miniatura-v1:$scope:$payload"); val now = System.currentTimeMillis()
        // The lower bound 0 also treats entries stamped in the future (clock moved back) as
        // expired.
        memory[key]?.let { if (now - it.first in 0 until ttl) return it.second else { memoryBytes -= it.second.length * 2L; memory.remove(key) } }
        directory.mkdirs(); val file = File(directory, key)
        // A disk hit must still parse as a JSON array and takes the file's modification time as
        // its saved time, so it expires on the same schedule.
        if (file.isFile && now - file.lastModified() in 0 until ttl && file.length() <= entryByteLimit) runCatching { file.readText().also { JSONArray(it) } }.getOrNull()?.let { remember(key, file.lastModified(), it); return it }
        val fresh = miniaturas(load())
        // Results over the per-entry limit are returned but neither written nor remembered.
        if (fresh.length * 2L <= entryByteLimit) { runCatching { val temporary = File(directory, "$key.tmp"); temporary.writeText(fresh)
            // Writing to a temporary file and renaming keeps readers from seeing a half-written
            // entry; if the rename fails, the file is written directly.
            if (!temporary.renameTo(file)) { file.writeText(fresh); temporary.delete() } }
            remember(key, now, fresh); trimDisk(now) }
        return fresh }
    private fun miniaturas(json: String): String { val array = JSONArray(json)
        for (index in 0 until array.length()) { val product = array.getJSONObject(index); listOf("foto", "logo").forEach { field -> val source = product.optString(field).takeIf(String::isNotBlank) ?: return@forEach; runCatching {
            // A data URI prefix is stripped, and the stored thumbnail carries no prefix; any
            // decode failure leaves the original field untouched.
            val bytes = Base64.decode(source.substringAfter("base64,", source), Base64.DEFAULT); val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The sample size doubles until the longest side is at most 640: 3000×2000 gives 3000,
            // 1500, 750, 375, so sample is 8.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching; var sample = 1; while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 640) sample *= 2
            val sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return@runCatching
            // That 375×250 bitmap scales by 320/375 to 320×213; smaller images are never enlarged.
            val scale = minOf(1.0, 320.0 / maxOf(sampled.width, sampled.height)); val output = Bitmap.createBitmap((sampled.width * scale).toInt().coerceAtLeast(1), (sampled.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.RGB_565)
            // RGB_565 has no alpha, so the canvas is filled white first and transparent areas come
            // out white.
            Canvas(output).apply { drawColor(Color.WHITE); drawBitmap(sampled, null, Rect(0, 0, output.width, output.height), Paint(Paint.FILTER_BITMAP_FLAG)) }
            val compressed = ByteArrayOutputStream(); output.compress(Bitmap.CompressFormat.JPEG, 78, compressed); sampled.recycle(); output.recycle(); product.put(field, Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP)) } } }
        return array.toString() }
    @Synchronized fun clear() { memory.clear(); memoryBytes = 0L; directory.listFiles()?.filter(File::isFile)?.forEach { it.delete() } }
    private fun remember(key: String, saved: Long, json: String) { memory.remove(key)?.let { memoryBytes -= it.second.length * 2L }
        if (json.length * 2L > memoryByteLimit) return; memory[key] = saved to json; memoryBytes += json.length * 2L
        // Entries are evicted from the front until the estimate fits, and entries larger than the
        // whole limit are never kept.
        while (memoryBytes > memoryByteLimit && memory.isNotEmpty()) { val oldest = memory.entries.first(); memoryBytes -= oldest.value.second.length * 2L; memory.remove(oldest.key) } }
    private fun trimDisk(now: Long) { val files = directory.listFiles()?.filter(File::isFile)?.sortedBy(File::lastModified) ?: return; var total = files.sumOf { it.length() }
        // Files are visited oldest first, so expired files go, then the oldest ones until the
        // total is within 64 MiB.
        for (file in files) { if (now - file.lastModified() <= ttl && total <= diskByteLimit) continue; val size = file.length(); if (file.delete()) total -= size } }
    /**
     * Produces 64 lowercase hex characters, which are also the file names.
     */
    companion object { fun hash(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) } }
}
