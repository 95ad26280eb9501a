package mx.com.nornelia.comandera

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import java.net.InetAddress
import java.sql.DriverManager
import org.json.JSONObject
import org.minidns.DnsClient
import org.minidns.dnsserverlookup.UnixUsingEtcResolvConf
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemProperties

/** Robolectric as the app's host: the device's DNS on the local stand-in, the old app's preferences, the page's calls. */
object Anfitrion {
    /** Smack resolves names with MiniDNS: the device's DNS server is the dnsmasq stand-in, and nothing else is asked. */
    fun dns() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val link = LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName("127.0.0.53"))) }
        connectivity.allNetworks.forEach { shadowOf(connectivity).setLinkProperties(it, link) }
        ShadowSystemProperties.override("net.dns1", "127.0.0.53")
        DnsClient.removeDNSServerLookupMechanism(UnixUsingEtcResolvConf.INSTANCE)
    }

    /** Runs statements on the demo database (test set-up and checks). */
    fun sql(vararg sentencias: String): List<String> = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/nornelia", "root", "").use { c ->
        sentencias.map { s -> c.createStatement().use { st -> if (st.execute(s)) st.resultSet.use { if (it.next()) it.getString(1) else "" } else "" } }
    }

    /** Open accounts, their items and the log start empty. */
    fun ventasVacias() { sql("DELETE FROM ventastemp", "DELETE FROM ventastempmesas", "DELETE FROM master") }

    /** The old app's preferences that LegacyMigration reads on start. */
    fun anteriores(vararg valores: Pair<String, String>) {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencias_anteriores", Context.MODE_PRIVATE).edit()
            .apply { valores.forEach { (k, v) -> putString(k, v) } }.commit()
    }

    /** The licence that the old app leaves for the migration. */
    fun licenciaAnterior() = anteriores("nornelia_movil_lic_activa" to "true", "nornelia_movil_lic_vence" to "2099-12-31", "nornelia_movil_lic_plan" to "TV mensual")

    fun abrir(): MainActivity { dns(); return Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun puente(app: MainActivity) = shadowOf(app.web).getJavascriptInterface("Android") as MainActivity.Puente

    /** Sends an action as the page does; the answer's page, or an AssertionError with its message. */
    fun evento(app: MainActivity, accion: String, payload: String = "{}"): String {
        val r = JSONObject(puente(app).event(accion, payload))
        return r.optString("html", null) ?: throw IllegalStateException(r.getString("error"))
    }

    fun call(app: MainActivity, op: String, payload: String = "{}"): String = puente(app).call(op, payload)

    /** The page the WebView shows now. */
    fun pagina(app: MainActivity): String { ShadowLooper.idleMainLooper(); return shadowOf(app.web).lastLoadDataWithBaseURL.data }
}
