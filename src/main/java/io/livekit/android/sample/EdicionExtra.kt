/*
 * Builds the wallet parts that an X39CallActivity places into its screens: the wallet tab body,
 * its navigation entry, and two settings rows. Each piece is made from the activity's own view
 * helpers. Every tap that leads to AjustesActivity goes through abrir, which first sets
 * NodoX39.tunelActivo back to a lambda returning false and does not navigate when
 * Redes.androidCompatible() is false.
 */
package io.livekit.android.sample

import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import x39.wallet.android.Ajustes
import x39.wallet.android.AjustesActivity
import x39.wallet.android.ModoTunel
import x39.wallet.android.NodoX39
import x39.wallet.android.Redes

internal object EdicionExtra {

    /**
     * Runs once, when the object is first used, so the tunnel flag is already off before any
     * builder here returns a view.
     */
    init {
        NodoX39.tunelActivo = { false }
    }

    /**
     * Only the BILLETERA tab gets a body from here; every other Pestana gives null.
     */
    fun cuerpoSi(a: X39CallActivity, p: Pestana): View? =
        if (p == Pestana.BILLETERA) a.cuerpo() else null

    fun entradaNav(a: X39CallActivity): View =
        a.navItem(Pestana.BILLETERA, R.drawable.x39_ic_billetera, a.getString(R.string.x39_nav_billetera))

    fun filaAjustesNodo(a: X39CallActivity): View =
        a.filaAjuste(R.drawable.x39_ic_billetera,
            a.getString(R.string.x39_ajustes_nodo_bitcoin),
            a.getString(R.string.x39_ajustes_nodo_bitcoin_sub)) {
            abrir(a, AjustesActivity::class.java)
        }

    fun filaSeguridadNodo(a: X39CallActivity): View {
        // Settings are read only on compatible devices; on other devices nodo stays null and the
        // row shows the "none" title.
        val nodo = if (Redes.androidCompatible()) Ajustes(a).leer() else null
        // An absent node gives the ninguno text, tunnel mode X39 gives the x39 text, and any other
        // mode gives the propio text formatted with nodo.host().
        val titulo = when {
            nodo == null -> a.getString(R.string.x39_seguridad_nodo_ninguno)
            nodo.tunel == ModoTunel.X39 -> a.getString(R.string.x39_seguridad_nodo_x39)
            else -> a.getString(R.string.x39_seguridad_nodo_propio, nodo.host())
        }
        return a.filaAjuste(R.drawable.x39_ic_billetera, titulo, a.getString(R.string.x39_seguridad_nodo_frase)) {
            abrir(a, AjustesActivity::class.java)
        }
    }

    /**
     * The flag is reset before the compatibility check, so it is off even when navigation is
     * refused. On an incompatible device the user sees a toast instead of the screen.
     */
    private fun abrir(a: X39CallActivity, pantalla: Class<*>) {
        NodoX39.tunelActivo = { false }
        if (!Redes.androidCompatible()) { a.toast(a.getString(R.string.x39_billetera_android6)); return }
        a.startActivity(Intent(a, pantalla))
    }

    /**
     * Lays out the header, the title, one card holding the route note, the open button and a
     * receive/send row, then an optional extra card and the self-custody note, and passes the
     * column to envolver.
     */
    private fun X39CallActivity.cuerpo(): View {
        val root = columnaScroll()
        root.addView(cabeceraMatrix())
        root.addView(tituloSeccion(getString(R.string.x39_billetera_titulo)))

        root.addView(tarjetaCol().apply {
            addView(TextView(this@cuerpo).apply {
                text = getString(R.string.x39_billetera_ruta); textSize = 11f; setTextColor(gris)
                gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(14))
            })
            addView(botonAncho(getString(R.string.x39_billetera_abrir), claro, grafito) {
                abrir(this@cuerpo, AjustesActivity::class.java)
            })
            // Fixed 10dp vertical gap between the full-width button and the button row.
            addView(View(this@cuerpo).apply { layoutParams = LinearLayout.LayoutParams(1, dp(10)) })
            addView(LinearLayout(this@cuerpo).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                addView(botonAncho(getString(R.string.x39_billetera_recibir), sup2, claro) {
                    recibirSats()
                }.apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
                addView(View(this@cuerpo).apply { layoutParams = LinearLayout.LayoutParams(dp(10), 1) })
                addView(botonAncho(getString(R.string.x39_enviar), sup2, claro) {
                    enviarSats()
                }.apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
            })
        })

        // A null from tarjetaExtra adds nothing.
        ExtraEscritorio.tarjetaExtra(this)?.let { root.addView(it) }

        root.addView(TextView(this).apply {
            text = getString(R.string.x39_billetera_autocustodia)
            textSize = 10f; setTextColor(tenue); gravity = Gravity.CENTER
            // Passing the current typeface with NORMAL keeps the font family but clears any bold
            // or italic style.
            setTypeface(typeface, Typeface.NORMAL)
            setPadding(dp(10), dp(14), dp(10), 0)
        })
        return envolver(root)
    }
}
