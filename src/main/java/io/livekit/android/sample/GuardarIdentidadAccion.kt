/*
 * Saves a contact from a name and a pasted identity. Text beginning with X39ID1: is split into two
 * public keys and goes on to fingerprint confirmation. Anything else is decoded as Base64 and
 * saved directly. Both paths refuse the user's own identity. Any exception ends in one
 * invalid-identity toast.
 */
package io.livekit.android.sample

import android.util.Base64
import android.widget.EditText
import org.x39.bolsillo.Mensajeria

internal class GuardarIdentidadAccion(
    private val nombre: EditText,
    private val clave: EditText,
    private val activity: X39CallActivity,
) : () -> Unit {
    override fun invoke() {
        val n = nombre.text.toString().trim()
        val pegado = clave.text.toString().trim()
        if (n.isEmpty() || pegado.isEmpty()) {
            activity.toast(activity.getString(R.string.x39_nombre_e_identidad)); return
        }
        try {
            if (pegado.startsWith(Mensajeria.PREFIJO)) {
                // Identidad en texto: las dos claves públicas, una tras otra
                val id = Mensajeria.identidadDeTexto(pegado)!!
                // The first TAM_MLKEM bytes become the ML-KEM key and the rest the DSA key. An
                // identity shorter than that throws and reaches the catch.
                val mlkem = id.copyOfRange(0, Mensajeria.TAM_MLKEM)
                val dsa = id.copyOfRange(Mensajeria.TAM_MLKEM, id.size)
                if (activity.esPropia(mlkem, dsa)) {
                    activity.toast(activity.getString(R.string.x39_identidad_propia)); return
                }
                val bh = X39App.agenda.guardar(n, mlkem, dsa)
                activity.toast(
                    activity.getString(R.string.x39_contacto_guardado_sin_verificar)
                )
                activity.pestana = Pestana.CONTACTOS
                X39App.agenda.contacto(bh)?.let { activity.confirmarHuellas(it) }
                return
            }
            val pub = Base64.decode(pegado, Base64.NO_WRAP)
            if (activity.esPropia(pub)) {
                activity.toast(activity.getString(R.string.x39_identidad_propia)); return
            }
            X39App.agenda.guardar(n, pub)
            activity.toast(activity.getString(R.string.x39_contacto_guardado))
            activity.pestana = Pestana.CONTACTOS
            // The Base64 path skips confirmation and only redraws the frame, now on the contacts
            // tab.
            activity.pintar(activity.marco())
        } catch (e: Exception) {
            activity.toast(activity.getString(R.string.x39_identidad_no_valida))
        }
    }
}
