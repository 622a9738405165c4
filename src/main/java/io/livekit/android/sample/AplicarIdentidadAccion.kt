/*
 * Applies the identity pasted into campo to contact c without verification. On success it reloads
 * the contact from the agenda and opens fingerprint confirmation. Blank input only shows a toast.
 */
package io.livekit.android.sample

import android.widget.EditText
import org.x39.bolsillo.Agenda

internal class AplicarIdentidadAccion(
    private val campo: EditText,
    private val activity: X39CallActivity,
    private val c: Agenda.Contacto,
) : () -> Unit {
    override fun invoke() {
        val id = campo.text.toString().trim()
        if (id.isEmpty()) {
            activity.toast(activity.getString(R.string.x39_cifrar_pega))
            return
        }
        if (activity.aplicarIdentidad(c.bh, id, verificar = false)) {
            X39App.agenda.contacto(c.bh)?.let { activity.confirmarHuellas(it) }
        }
    }
}
