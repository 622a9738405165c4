package pruebas

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ServidorElectrum
import stubs.ServidorMensajes

/** Los stand-ins de stubs/, uno de cada para todas las pruebas. */
object Servidores {
    val electrum by lazy { ServidorElectrum("regtest", 150) }
    val mensajes by lazy { ServidorMensajes() }
}

/** Deja correr el hilo principal hasta que se cumpla [cond]. */
fun esperarQue(segundos: Int = 30, cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + segundos * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < fin) { "no se cumplió a tiempo" }
        Thread.sleep(20)
    }
}

fun cadena(res: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(res, *args)

val Activity.raiz: View get() = window.decorView

/** Los textos (y pistas de campos vacíos) de la vista y sus hijas, en orden. */
fun View.textos(): List<String> = when (this) {
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textos() }
    is TextView -> listOf(if (text.isEmpty() && hint != null) hint.toString() else text.toString())
    else -> emptyList()
}

fun View.todas(texto: String): List<View> = when {
    this is TextView && (text.toString() == texto || hint?.toString() == texto) -> listOf(this)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).todas(texto) }
    else -> emptyList()
}

fun View.vista(texto: String): View = todas(texto).firstOrNull() ?: error("no está «$texto» en ${textos()}")

/** Pulsa la primera vista con ese texto que se pueda pulsar, ella o la fila que la contiene. */
fun View.pulsar(texto: String) {
    val pulsable = todas(texto).firstNotNullOfOrNull { v ->
        generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
    }
    checkNotNull(pulsable) { "no hay «$texto» que pulsar en ${textos()}" }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.escribir(pista: String, valor: String) = (vista(pista) as EditText).setText(valor)

/** Una red VPN conectada en el aparato. */
fun conVpn(): android.net.Network {
    val cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)!!
    val red = org.robolectric.shadows.ShadowNetwork.newInstance(39)
    shadowOf(cm).addNetwork(red, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_VPN, 0, true, true))
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_VPN)
    shadowOf(cm).setNetworkCapabilities(red, caps)
    return red
}
