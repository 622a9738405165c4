/*
 * Tests the node settings screen end to end inside the call activity. `abrirNodo` presses the
 * wallet tab's open button and builds the started settings activity from that intent. `usar` fills
 * network, mode, server and fingerprint, presses a button, waits out the "checking" status and
 * returns the last text on screen. Every built controller goes into `controles`, so `cerrar` can
 * destroy them all. `cerrar` also resets `NodoX39.tunelActivo`, which one test changes. Expected
 * texts are built from string resources, and for healthy states only the part before the first
 * comma is compared.
 */
package x39.wallet.android

import android.net.ConnectivityManager
import io.livekit.android.sample.X39CallActivity
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pruebas.Servidores
import pruebas.cadena
import pruebas.conVpn
import pruebas.escribir
import pruebas.esperarQue
import pruebas.pulsar
import pruebas.raiz
import pruebas.textos
import x39.wallet.R
import io.livekit.android.sample.R as AppR

@RunWith(RobolectricTestRunner::class)
class NodoTest {
    private val electrum = Servidores.electrum
    /**
     * This holds both the main activity and each settings activity from `abrirNodo`, because all
     * of them must be torn down.
     */
    private val controles = mutableListOf<ActivityController<*>>()
    private val principal = Robolectric.buildActivity(X39CallActivity::class.java).setup().also { controles += it }.get()

    @After
    fun cerrar() {
        controles.forEach { it.pause().stop().destroy() }
        // One test sets this to true; resetting it keeps that choice from reaching later tests.
        NodoX39.tunelActivo = { false }
    }

    /** Abre la pantalla del nodo desde el botón de la pestaña billetera. */
    private fun abrirNodo(): AjustesActivity {
        principal.raiz.pulsar(cadena(AppR.string.x39_nav_billetera))
        principal.raiz.pulsar(cadena(AppR.string.x39_billetera_abrir))
        // Robolectric records started activities without launching them, so the settings activity
        // is built by hand from the recorded intent.
        val intent = shadowOf(principal).nextStartedActivity
        return Robolectric.buildActivity(AjustesActivity::class.java, intent).setup().also { controles += it }.get()
    }

    /** Rellena la pantalla del nodo, pulsa [boton] y devuelve el resultado que muestra. */
    private fun AjustesActivity.usar(
        servidor: String = "ssl://127.0.0.1:${electrum.puertoTls}",
        huella: String = electrum.huella,
        red: String = "REGTEST",
        modo: Int = R.string.x39w_nodo_modo_propio,
        boton: Int = R.string.x39w_nodo_probar,
    ): String {
        raiz.pulsar(red)
        raiz.pulsar(cadena(modo))
        raiz.escribir(cadena(R.string.x39w_nodo_campo_servidor), servidor)
        raiz.escribir(cadena(R.string.x39w_nodo_campo_huella), huella)
        raiz.pulsar(cadena(boton))
        // The status is assumed to be the last text on the screen; waiting until it leaves
        // "checking" means the probe has finished.
        esperarQue { raiz.textos().last() != cadena(R.string.x39w_nodo_comprobando) }
        return raiz.textos().last()
    }

    /**
     * The height is read at call time because the server is shared and funding raises it. The tail
     * after the comma is not compared.
     */
    private fun sano() = cadena(R.string.x39w_nodo_estado_sano, electrum.altura.toString(), 0, "").substringBefore(",")

    private fun caido(motivo: String) = cadena(R.string.x39w_nodo_estado_caido, motivo)

    @Test
    fun nodoPropioConVpnSanoSeGuardaYSeMuestra() {
        conVpn()
        val nodo = abrirNodo()
        // The probe and the use-own button must both reach a healthy state; only the latter saves,
        // which the toast confirms.
        assertTrue(nodo.usar().startsWith(sano()))
        assertTrue(nodo.usar(boton = R.string.x39w_nodo_usar_propio).startsWith(sano()))
        assertEquals(cadena(R.string.x39w_nodo_guardado), ShadowToast.getTextOfLatestToast())
        principal.raiz.pulsar(cadena(AppR.string.x39_nav_ajustes))
        // The settings tab then names the saved host.
        assertTrue(cadena(AppR.string.x39_seguridad_nodo_propio, "127.0.0.1") in principal.raiz.textos())
    }

    @Test
    fun sinVpnSeRechaza() {
        val texto = abrirNodo().usar()
        // Without `conVpn` the external tunnel has no VPN, so the probe fails before connecting.
        assertEquals(caido("túnel externo no activo: se exige una VPN activa en el aparato"), texto)
    }

    @Test
    fun cadaFalloMuestraSuEstado() {
        conVpn()
        val nodo = abrirNodo()
        // The server runs regtest, so choosing TESTNET yields the other-network state.
        assertTrue(nodo.usar(red = "TESTNET").startsWith(cadena(R.string.x39w_nodo_estado_otra_red, "TESTNET", "")))
        // This 32-byte fingerprint cannot match the server's generated certificate.
        assertTrue(nodo.usar(huella = "ab".repeat(32)).startsWith(cadena(R.string.x39w_nodo_estado_huella, "")))
        // Binding port 0 and closing it at once yields a port that nothing is listening on.
        val cerrado = ServerSocket(0).use { it.localPort }
        assertEquals(caido("conexión rechazada: nada escucha en ese puerto"), nodo.usar("tcp://127.0.0.1:$cerrado", huella = ""))
        assertEquals(caido("el servidor ha de empezar por ssl:// o tcp://"), nodo.usar("http://127.0.0.1:80"))
        // Plain TCP with an empty fingerprint is accepted, but it gets its own healthy-over-TCP
        // wording.
        assertTrue(nodo.usar("tcp://127.0.0.1:${electrum.puertoTcp}", huella = "")
            .startsWith(cadena(R.string.x39w_nodo_estado_sano_tcp, electrum.altura.toString(), 0, "").substringBefore(",")))
    }

    @Test
    fun olvidarVuelveANinguno() {
        conVpn()
        val nodo = abrirNodo()
        nodo.usar(boton = R.string.x39w_nodo_usar_propio)
        // The discard button clears the saved node, and the status returns to not configured.
        assertEquals(cadena(R.string.x39w_nodo_estado_sin_configurar), nodo.usar(boton = R.string.x39w_descartar))
        principal.raiz.pulsar(cadena(AppR.string.x39_nav_ajustes))
        assertTrue(cadena(AppR.string.x39_seguridad_nodo_ninguno) in principal.raiz.textos())
    }

    @Test
    fun x39CerradoMientrasElTunelNoTieneRuta() {
        val nodo = abrirNodo()
        // No VPN is added here: X39 mode depends only on `tunelActivo`, which is false after the
        // reset in `cerrar`.
        assertEquals(caido(NodoX39.mensajeFallo(EstadoTunel.APAGADO)), nodo.usar(modo = R.string.x39w_nodo_modo_x39))
        NodoX39.tunelActivo = { true }
        assertTrue(nodo.usar(modo = R.string.x39w_nodo_modo_x39).startsWith(sano()))
    }

    @Test
    fun unCambioDeRedDespiertaLaVigilancia() {
        // The node screen is opened before the network appears. Each callback registered by then
        // is told the VPN is available, and the test passes once the bridge logs its check-now
        // line.
        abrirNodo()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val red = conVpn()
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(red) }
        esperarQue {
            ShadowLog.getLogsForTag(NodeBridgeImpl.ETIQUETA_REGISTRO).any { it.msg == "cambio de red: se comprueba el nodo ahora" }
        }
    }
}
