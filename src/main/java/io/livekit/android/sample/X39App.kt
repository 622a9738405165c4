package io.livekit.android.sample

import android.app.Application
import org.x39.bolsillo.Agenda

/** La aplicación: al arrancar abre la agenda y los ajustes de mensajes. */
class X39App : Application() {
    override fun onCreate() {
        super.onCreate()
        agenda = Agenda(this)
        Mensajes.ajustes = getSharedPreferences("x39", MODE_PRIVATE)
    }

    companion object {
        lateinit var agenda: Agenda
            private set
    }
}
