/*
 * Always returns null, so the wallet tab shows no extra card.
 */
package io.livekit.android.sample

import android.view.View

/** Tarjeta adicional de la sección billetera; en esta edición no hay ninguna. */
object ExtraEscritorio {

    fun tarjetaExtra(a: X39CallActivity): View? = null
}
