package io.livekit.android.sample

import android.content.Context
import java.io.File

/** El almacén privado de la app para sus propios objetos, como "foto_mia". */
object Boveda {
    /** Los bytes del objeto [nombre], o null si no hay. */
    fun abrir(context: Context, nombre: String): ByteArray? =
        File(File(context.filesDir, "boveda"), nombre).takeIf { it.isFile }?.readBytes()
}
