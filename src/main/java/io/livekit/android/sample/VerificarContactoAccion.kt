/*
 * Runs after fingerprints match. It marks the contact verified and sends the stored own photo if
 * Boveda returns one. It then confirms with a toast and calls trasComparar.
 */
package io.livekit.android.sample

import org.x39.bolsillo.Agenda

internal class VerificarContactoAccion(
    private val c: Agenda.Contacto,
    private val activity: X39CallActivity,
) : () -> Unit {
    override fun invoke() {
        X39App.agenda.marcarVerificado(c.bh, true)
        Boveda.abrir(activity, "foto_mia")?.let { Mensajes.enviarFoto(c.bh, it) }
        activity.toast(activity.getString(R.string.x39_huellas_verificado, c.nombre))
        activity.trasComparar()
    }
}
