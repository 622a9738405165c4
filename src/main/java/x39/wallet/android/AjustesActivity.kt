package x39.wallet.android

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import x39.wallet.R
import x39.wallet.Red

/**
 * La pantalla del nodo: muestra el estado publicado, deja elegir red y modo, escribir servidor,
 * huella y proxy, y probar, guardar u olvidar el nodo. Vigila el nodo mientras se ve.
 */
class AjustesActivity : Activity() {
    private val ambito = MainScope()
    private lateinit var puente: NodeBridgeImpl
    private lateinit var estado: TextView
    private lateinit var resultado: TextView
    private lateinit var servidor: EditText
    private lateinit var huella: EditText
    private lateinit var proxy: EditText
    private var red = Red.MAINNET
    private var modo = ModoTunel.EXTERNO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        puente = puente(this, ambito)
        val actual = puente.config
        actual?.let { red = it.red; modo = it.tunel }
        val columna = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        columna.addView(TextView(this).apply { text = getString(R.string.x39w_nodo_titulo); textSize = 22f })
        estado = TextView(this).also { columna.addView(it) }
        columna.addView(TextView(this).apply { text = getString(R.string.x39w_nodo_red_seccion) })
        columna.addView(opciones(Red.entries.map { it.name }, red.ordinal) { red = Red.entries[it] })
        columna.addView(
            opciones(listOf(getString(R.string.x39w_nodo_modo_x39), getString(R.string.x39w_nodo_modo_propio)), modo.ordinal) {
                modo = ModoTunel.entries[it]
            },
        )
        servidor = campo(R.string.x39w_nodo_campo_servidor, actual?.electrum).also { columna.addView(it) }
        huella = campo(R.string.x39w_nodo_campo_huella, actual?.huellaServidor).also { columna.addView(it) }
        proxy = campo(R.string.x39w_nodo_campo_proxy, actual?.proxySocks5).also { columna.addView(it) }
        columna.addView(boton(R.string.x39w_nodo_probar) { resultado.text = texto(puente.probar(config())) })
        columna.addView(boton(R.string.x39w_nodo_usar_propio) {
            val c = config()
            val e = puente.adoptarSiSano(c, PaqueteEmparejamiento(c.host()))
            resultado.text = texto(e)
            if (e.sano) Toast.makeText(this, getString(R.string.x39w_nodo_guardado), Toast.LENGTH_SHORT).show()
        })
        columna.addView(boton(R.string.x39w_descartar) {
            resultado.text = try {
                puente.olvidar()
                texto(puente.estado.value)
            } catch (e: IOException) {
                e.message
            }
            puente.vigilar(true)
        })
        resultado = TextView(this).also { columna.addView(it) }
        setContentView(ScrollView(this).apply { addView(columna) })
        ambito.launch { puente.estado.collect { estado.text = texto(it) } }
    }

    override fun onResume() {
        super.onResume()
        puente.vigilar(true)
    }

    override fun onPause() {
        puente.vigilar(false)
        super.onPause()
    }

    override fun onDestroy() {
        ambito.cancel()
        super.onDestroy()
    }

    private fun config() = ConfigNodo(
        red, modo, servidor.text.toString().trim(),
        huella.text.toString().trim().ifEmpty { null },
        proxy.text.toString().trim().ifEmpty { null },
    )

    private fun texto(e: EstadoNodo): String = when (e) {
        EstadoNodo.SinConfigurar -> getString(R.string.x39w_nodo_estado_sin_configurar)
        EstadoNodo.Conectando -> getString(R.string.x39w_nodo_estado_conectando)
        is EstadoNodo.Sano -> getString(
            if (e.sinCifrar) R.string.x39w_nodo_estado_sano_tcp else R.string.x39w_nodo_estado_sano,
            e.info.altura.toString(), e.info.latenciaMs, e.info.versionServidor,
        )
        is EstadoNodo.Caido -> getString(R.string.x39w_nodo_estado_caido, e.motivo)
        is EstadoNodo.RedIncorrecta -> getString(R.string.x39w_nodo_estado_otra_red, e.red.name, e.mensaje)
        is EstadoNodo.HuellaIncorrecta -> getString(R.string.x39w_nodo_estado_huella, e.mensaje)
    }

    private fun opciones(textos: List<String>, marcada: Int, alElegir: (Int) -> Unit): View =
        RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            textos.forEachIndexed { i, t ->
                addView(RadioButton(this@AjustesActivity).apply {
                    text = t; id = View.generateViewId(); isChecked = i == marcada
                    setOnClickListener { alElegir(i) }
                })
            }
        }

    private fun campo(pista: Int, valor: String?) = EditText(this).apply {
        hint = getString(pista); setSingleLine(); setText(valor.orEmpty())
    }

    private fun boton(texto: Int, accion: suspend () -> Unit) = Button(this).apply {
        text = getString(texto)
        setOnClickListener {
            resultado.text = getString(R.string.x39w_nodo_comprobando)
            ambito.launch { accion() }
        }
    }

    companion object {
        /** El puente del nodo con las piezas de Android: ajustes, VPN, túnel X-39 y avisos de red. */
        fun puente(context: Context, ambito: CoroutineScope): NodeBridgeImpl {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            return NodeBridgeImpl(
                Ajustes(context), ambito,
                hayVpnActiva = {
                    @Suppress("DEPRECATION")
                    cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
                },
                diagnosticoTunel = DetectorTunel {
                    if (NodoX39.tunelActivo()) DiagnosticoTunel(EstadoTunel.CON_RUTA, "túnel X-39 con ruta")
                    else DiagnosticoTunel(EstadoTunel.APAGADO, "túnel X-39 apagado")
                },
                senalRed = SenalRed { aviso ->
                    val oyente = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) = aviso()
                        override fun onLost(network: Network) = aviso()
                        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = aviso()
                    }
                    cm.registerDefaultNetworkCallback(oyente)
                    return@SenalRed { cm.unregisterNetworkCallback(oyente) }
                },
            )
        }
    }
}
