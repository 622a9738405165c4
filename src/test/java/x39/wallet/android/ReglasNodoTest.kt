/*
 * Unit tests for the node rules, run as plain JUnit against `NodeBridgeImpl` with no activity.
 * `puente` wires the bridge to an in-memory store, a height floor, a log sink and a connection
 * checker, and each test overrides only what it needs. Tests with latches or a mutable flag
 * control the checker's timing and outcome, so races and failures happen on demand. The live
 * server is used only for the height-floor case.
 */
package x39.wallet.android

import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pruebas.Servidores
import x39.wallet.Red

class ReglasNodoTest {
    /**
     * `guardar` keeps the config and drops the pairing packet; `borrar` sets the config back to
     * null.
     */
    private class Memoria(var config: ConfigNodo? = null) : AlmacenConfigNodo {
        override fun leer() = config
        override fun guardar(config: ConfigNodo, paquete: PaqueteEmparejamiento) { this.config = config }
        override fun borrar() { config = null }
    }

    private val base = ConfigNodo(Red.REGTEST, ModoTunel.EXTERNO, "ssl://nodo.example:50002")

    /**
     * By default the checker is the real `NodoX39.comprobar`, the floor is 0, and log lines are
     * discarded.
     */
    private fun puente(
        almacen: AlmacenConfigNodo = Memoria(),
        alturaSuelo: (Red) -> UInt = { 0u },
        registrar: (String) -> Unit = {},
        comprobador: ConexionNodo = ConexionNodo { c, alturaMin -> NodoX39.comprobar(c, alturaMin) },
    ) = NodeBridgeImpl(almacen, CoroutineScope(Dispatchers.IO), { true }, comprobador = comprobador,
        alturaSuelo = alturaSuelo, registrar = registrar)

    @Test
    fun unaConfiguracionNoValidaDicePorQue() {
        // `invalida` gives null for a valid config and a reason otherwise; `host` strips the IPv6
        // brackets.
        assertNull(base.invalida())
        assertNull(base.copy(electrum = "tcp://[::1]:50001").invalida())
        assertEquals("::1", base.copy(electrum = "tcp://[::1]:50001").host())
        // In order, these are rejected: an unknown scheme, a missing port, an underscore in the
        // host, port 0, and a port above 65535. Each string doubles as the assertion message.
        for (malo in listOf("ftp://nodo:1", "ssl://nodo", "ssl://mal_host:1", "ssl://nodo:0", "ssl://nodo:70000")) {
            assertNotNull(malo, base.copy(electrum = malo).invalida())
        }
        assertNotNull(base.copy(huellaServidor = "abc").invalida())
        // A 32-byte fingerprint written in colon-separated uppercase pairs is accepted.
        assertNull(base.copy(huellaServidor = List(32) { "AB" }.joinToString(":")).invalida())
        // A fingerprint together with plain TCP is rejected.
        assertNotNull(base.copy(electrum = "tcp://nodo:1", huellaServidor = "ab".repeat(32)).invalida())
        assertNotNull(base.copy(proxySocks5 = "sinpuerto").invalida())
    }

    @Test
    fun unNodoPorDebajoDelSueloCae() = runBlocking {
        val electrum = Servidores.electrum
        val c = base.copy(electrum = "tcp://127.0.0.1:${electrum.puertoTcp}")
        // A floor of 1 000 000 is far above the server's tip, so the node counts as behind, and
        // the reason names both heights.
        val estado = puente(alturaSuelo = { 1_000_000u }).probar(c)
        assertEquals(EstadoNodo.Caido(0, "el nodo va por detrás de lo ya visto: bloque ${electrum.altura} frente a 1000000", 0), estado)
    }

    @Test
    fun elRegistroNoLlevaLasDireccionesDelNodo() = runBlocking {
        val lineas = mutableListOf<String>()
        val c = base.copy(tunel = ModoTunel.X39, electrum = "tcp://127.0.0.1:50001", proxySocks5 = "127.0.0.2:9050")
        val p = NodeBridgeImpl(Memoria(), CoroutineScope(Dispatchers.IO), { true }, registrar = { lineas += it },
            diagnosticoTunel = DetectorTunel {
                // The detector's detail contains every address, so a leak would show up in the
                // log.
                DiagnosticoTunel(EstadoTunel.APAGADO, "sin ruta a ${c.electrum} (127.0.0.1) por ${c.proxySocks5}")
            })
        assertEquals(EstadoNodo.Caido(0, NodoX39.mensajeFallo(EstadoTunel.APAGADO), 0), p.probar(c))
        assertTrue(lineas.isNotEmpty())
        // Lines must be logged, but none may contain the loopback host or either port.
        assertTrue(lineas.toString(), lineas.none { "127.0.0" in it || "50001" in it || "9050" in it })
    }

    @Test
    fun loQueSeComproboAntesDeOlvidarNoSeGuarda() = runBlocking {
        // `dentro` signals that the checker has started, and `seguir` holds it there until
        // `olvidar` has run. This forces the config to be forgotten in the middle of a check.
        val dentro = CountDownLatch(1)
        val seguir = CountDownLatch(1)
        val almacen = Memoria()
        val p = puente(almacen, comprobador = ConexionNodo { _, _ ->
            dentro.countDown(); seguir.await(); InfoNodo("prueba", 5u, 1, true)
        })
        val adopcion = async(Dispatchers.IO) { p.adoptarSiSano(base, PaqueteEmparejamiento("prueba")) }
        dentro.await()
        p.olvidar()
        seguir.countDown()
        assertEquals("la configuración del nodo cambió durante la comprobación: no se guarda",
            (adopcion.await() as EstadoNodo.Caido).motivo)
        // Adoption must refuse to save, so the store stays empty and the state stays not
        // configured.
        assertNull(almacen.config)
        assertEquals(EstadoNodo.SinConfigurar, p.estado.value)
    }

    @Test
    fun soloUnNodoSanoDaConexion() = runBlocking {
        var sano = true
        // The stored fingerprint is blank, and the expected connection carries null for it.
        val p = puente(Memoria(base.copy(huellaServidor = " ")), comprobador = ConexionNodo { _, _ ->
            if (sano) InfoNodo("prueba", 5u, 1, true) else throw IOException("Connection refused")
        })
        assertEquals(ConexionMotor(base.electrum, null, 0, null), p.conexionSana())
        sano = false
        // When the checker throws, the connection is null and the state records a readable reason.
        assertNull(p.conexionSana())
        assertEquals("conexión rechazada: nada escucha en ese puerto", (p.estado.value as EstadoNodo.Caido).motivo)
    }

    @Test
    fun laEsperaTrasCaidasCreceHastaSuTecho() {
        val p = puente()
        // The windows are a 2 s base doubled per failure, plus up to 20 %: 2 000 to 2 400 for 0
        // failures, and 16 000 to 19 200 for 3 failures (2 000 × 2³). From 8 failures on, the wait
        // is capped at 300 000.
        assertTrue(p.esperaMs(0) in 2_000L..2_400L)
        assertTrue(p.esperaMs(3) in 16_000L..19_200L)
        assertEquals(300_000L, p.esperaMs(8))
        assertEquals(300_000L, p.esperaMs(40))
    }
}
