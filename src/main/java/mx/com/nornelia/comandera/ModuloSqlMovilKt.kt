@file:JvmName("ModuloSqlMovilKt")

package mx.com.nornelia.comandera

import java.util.TreeMap
import org.json.JSONObject

/**
 * Keys are case-insensitive and JSON null becomes null. Without "data" there are no rows.
 */
fun JSONObject.filas(): List<Map<String,Any?>> { val a=optJSONArray("data")?:return emptyList(); return (0 until a.length()).map { i -> val o=a.getJSONObject(i); val m=TreeMap<String,Any?>(String.CASE_INSENSITIVE_ORDER); o.keys().forEach{k->m[k]=if(o.get(k)==JSONObject.NULL)null else o.get(k)}; m } }
fun Map<String,Any?>.texto(key:String):String=entries.firstOrNull{it.key.equals(key,true)}?.value?.toString().orEmpty()
/**
 * "12.7" gives 12; non-numeric text gives fallback.
 */
fun Map<String,Any?>.entero(key:String,fallback:Int=0):Int=texto(key).toBigDecimalOrNull()?.toInt()?:fallback
