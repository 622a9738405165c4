/*
 * Drives the wallet tab of the call activity against the shared local Electrum server and checks
 * what the screen or the latest toast says. Each test builds and resumes a fresh activity, and
 * `cerrar` tears it down afterwards. `conNodo` must run before any send or receive that needs a
 * node: it adds a VPN, saves an external-tunnel regtest config pinned to the server's TLS
 * certificate fingerprint, and opens the wallet tab. `enviar` then runs one send form from start
 * to finish and returns to the previous screen.
 */
package x39.wallet.android

import io.livekit.android.sample.X39CallActivity
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.ScriptType
import org.bitcoinj.crypto.ECKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
import x39.wallet.Red
import io.livekit.android.sample.R as AppR

@RunWith(RobolectricTestRunner::class)
class BilleteraTest {
    private val electrum = Servidores.electrum
    private val control = Robolectric.buildActivity(X39CallActivity::class.java).setup()
    private val pantalla = control.get()
    /**
     * The address comes from a fresh random key, so the wallet never shows it as its own receiving
     * address.
     */
    private val ajena = ECKey().toAddress(ScriptType.P2WPKH, BitcoinNetwork.REGTEST).toString()

    @After
    fun cerrar() {
        // Walks the activity through the rest of its lifecycle so it does not outlive the test.
        control.pause().stop().destroy()
    }

    private fun conNodo() {
        // The VPN comes first because NodoTest shows that an external-tunnel config is rejected
        // when no VPN is active.
        conVpn()
        Ajustes(pantalla).guardar(
            ConfigNodo(Red.REGTEST, ModoTunel.EXTERNO, "ssl://127.0.0.1:${electrum.puertoTls}", electrum.huella),
            PaqueteEmparejamiento("prueba"),
        )
        pantalla.raiz.pulsar(cadena(AppR.string.x39_nav_billetera))
    }

    /** Envía y devuelve lo que muestra la pantalla de envío o el aviso. */
    private fun enviar(destino: String, sats: String): String {
        pantalla.raiz.pulsar(cadena(AppR.string.x39_enviar))
        pantalla.raiz.escribir(cadena(R.string.x39w_env_destino), destino)
        pantalla.raiz.escribir(cadena(R.string.x39w_env_importe), sats)
        // Counting toasts before the press lets the wait notice a new toast even when it repeats
        // an older toast's text.
        val avisos = ShadowToast.shownToastCount()
        pantalla.raiz.pulsar(cadena(R.string.x39w_env_firmar_enviar))
        // Formatting the txid label with an empty argument leaves only its fixed prefix, which
        // then matches the screen line for any txid.
        val enviada = cadena(R.string.x39w_env_txid, "")
        esperarQue { ShadowToast.shownToastCount() > avisos || pantalla.raiz.textos().any { it.startsWith(enviada) } }
        // A txid line wins over a toast; if there is none, the send failed and the latest toast
        // holds the reason.
        val texto = pantalla.raiz.textos().firstOrNull { it.startsWith(enviada) } ?: ShadowToast.getTextOfLatestToast()
        pantalla.raiz.pulsar(cadena(AppR.string.x39_volver))
        return texto
    }

    @Test
    fun sinNodoRecibirAvisa() {
        pantalla.raiz.pulsar(cadena(AppR.string.x39_nav_billetera))
        pantalla.raiz.pulsar(cadena(AppR.string.x39_billetera_recibir))
        // With no node saved, pressing receive stops at a toast and opens no receive screen.
        assertEquals(cadena(R.string.x39w_sin_nodo), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recibirYDosEnviosQueGastanElCambio() {
        conNodo()
        pantalla.raiz.pulsar(cadena(AppR.string.x39_billetera_recibir))
        // `single` fails if zero or several regtest bech32 addresses are shown.
        val direccion = pantalla.raiz.textos().single { it.startsWith("bcrt1") }
        pantalla.raiz.pulsar(cadena(R.string.x39w_rec_copiar))
        assertEquals(cadena(R.string.x39w_rec_copiada), ShadowToast.getTextOfLatestToast())
        pantalla.raiz.pulsar(cadena(AppR.string.x39_volver))
        // Mines one block paying 100 000 sats to that address, so the wallet's only coin is this
        // output.
        electrum.fondear(direccion, 100_000)

        val primera = enviar(ajena, "30000").removePrefix(cadena(R.string.x39w_env_txid, ""))
        // The server keeps a transaction only if it spends unspent outputs with valid signatures.
        assertTrue(electrum.tiene(primera))
        // Ya solo queda el cambio de la primera: la segunda solo sale si lo gasta.
        val segunda = enviar(ajena, "20000").removePrefix(cadena(R.string.x39w_env_txid, ""))
        assertTrue(electrum.tiene(segunda))
        // After sending 30 000 and 20 000 plus fees, less than 50 000 is left, so 100 000 must
        // fail with the funds message.
        assertEquals(cadena(R.string.x39w_m_fondos), enviar(ajena, "100000"))
    }

    @Test
    fun datosQueFaltanONoValenSeAvisan() {
        conNodo()
        // Each bad input gets its own toast: an empty destination, a mainnet-prefixed address on
        // regtest, and a zero amount.
        assertEquals(cadena(R.string.x39w_env_faltan_datos), enviar("", "1000"))
        assertEquals(cadena(R.string.x39w_m_direccion_invalida), enviar("bc1qnoesdeestared", "1000"))
        assertEquals(cadena(R.string.x39w_texto_no_valido), enviar(ajena, "0"))
    }
}
