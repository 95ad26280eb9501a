package mx.com.nornelia.comandera

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Test fun sinPerfilMuestraConexiones() {
        val app = Anfitrion.abrir()
        assertTrue(Anfitrion.pagina(app).contains("Conexiones"))
    }
}
