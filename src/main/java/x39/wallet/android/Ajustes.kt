package x39.wallet.android

import android.content.Context
import android.os.Build
import java.io.IOException
import x39.wallet.Red

/** La configuración del nodo, en las preferencias privadas de la app. */
class Ajustes(context: Context) : AlmacenConfigNodo {
    private val prefs = context.getSharedPreferences("x39_nodo", Context.MODE_PRIVATE)

    override fun leer(): ConfigNodo? {
        val electrum = prefs.getString(ELECTRUM, null) ?: return null
        return ConfigNodo(
            red = Red.entries.firstOrNull { it.name == prefs.getString(RED, null) } ?: return null,
            tunel = ModoTunel.entries.firstOrNull { it.name == prefs.getString(TUNEL, null) } ?: return null,
            electrum = electrum,
            huellaServidor = prefs.getString(HUELLA, null),
            proxySocks5 = prefs.getString(PROXY, null),
        )
    }

    override fun guardar(config: ConfigNodo, paquete: PaqueteEmparejamiento) {
        val ok = prefs.edit()
            .putString(RED, config.red.name)
            .putString(TUNEL, config.tunel.name)
            .putString(ELECTRUM, config.electrum)
            .putString(HUELLA, config.huellaServidor)
            .putString(PROXY, config.proxySocks5)
            .putString(PAQUETE, paquete.nombre)
            .commit()
        if (!ok) throw IOException("no se pudieron escribir los ajustes del nodo")
    }

    override fun borrar() {
        if (!prefs.edit().clear().commit()) throw IOException("no se pudieron borrar los ajustes del nodo")
    }

    private companion object {
        const val RED = "red"
        const val TUNEL = "tunel"
        const val ELECTRUM = "electrum"
        const val HUELLA = "huella"
        const val PROXY = "proxy"
        const val PAQUETE = "paquete"
    }
}

object Redes {
    /** La wallet pide Android 6 o posterior. */
    fun androidCompatible(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}
