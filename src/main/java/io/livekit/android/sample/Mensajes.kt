package io.livekit.android.sample

import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Envíos al buzón de cada contacto en el servidor de mensajes que se fija en Ajustes. */
object Mensajes {
    private const val ETIQUETA = "x39.mensajes"
    private const val SERVIDOR = "servidor_mensajes"

    internal lateinit var ajustes: SharedPreferences

    /** La dirección del servidor de mensajes (http://host:puerto), o null si no se ha fijado. */
    var servidor: String?
        get() = ajustes.getString(SERVIDOR, null)?.takeIf { it.isNotBlank() }
        set(valor) { ajustes.edit().putString(SERVIDOR, valor?.trim()).apply() }

    /** Deja [foto] en el buzón del contacto [bh], fuera del hilo principal; un fallo se anota. */
    fun enviarFoto(bh: String, foto: ByteArray) {
        val base = servidor ?: run {
            Log.w(ETIQUETA, "sin servidor de mensajes: la foto no se envía")
            return
        }
        thread(name = "x39-foto") {
            try {
                val conexion = URL("${base.trimEnd('/')}/buzon/$bh").openConnection() as HttpURLConnection
                conexion.requestMethod = "POST"
                conexion.doOutput = true
                conexion.connectTimeout = 15_000
                conexion.readTimeout = 15_000
                conexion.setRequestProperty("Content-Type", "application/octet-stream")
                conexion.outputStream.use { it.write(foto) }
                val codigo = conexion.responseCode
                conexion.disconnect()
                if (codigo !in 200..299) throw IOException("el servidor respondió $codigo")
            } catch (e: Exception) {
                Log.w(ETIQUETA, "no se pudo enviar la foto", e)
            }
        }
    }
}
