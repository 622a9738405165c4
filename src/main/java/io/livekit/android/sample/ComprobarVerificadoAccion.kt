/*
 * Ends the comparison step. It warns if the stored contact is unverified or missing, and calls
 * trasComparar in every case.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class ComprobarVerificadoAccion(
    private val c: Agenda.Contacto,
    private val activity: X39CallActivity,
) : () -> Unit {
    override fun invoke() {
        if (X39App.agenda.contacto(c.bh)?.verificado != true) {
            activity.toast(activity.getString(R.string.x39_contacto_guardado_sin_verificar))
        }
        activity.trasComparar()
    }
}
