package org.x39.bolsillo

import android.util.Base64
import java.security.MessageDigest

/** Las identidades en texto y sus huellas. */
object Mensajeria {
    /** Una identidad en texto es este prefijo y, en Base64, la clave ML-KEM-1024 y tras ella la ML-DSA. */
    const val PREFIJO = "X39ID1:"

    /** Bytes de una clave pública ML-KEM-1024. */
    const val TAM_MLKEM = 1568

    /** Bytes de una clave pública ML-DSA-44, -65 o -87. */
    val TAMS_MLDSA = setOf(1312, 1952, 2592)

    /** Los bytes de una identidad `X39ID1:`; null si el texto no es una. */
    fun identidadDeTexto(texto: String): ByteArray? {
        if (!texto.startsWith(PREFIJO)) return null
        return try {
            Base64.decode(texto.removePrefix(PREFIJO), Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** La huella de unas claves públicas: SHA-256 de todas seguidas, en ocho grupos de cuatro cifras. */
    fun huella(vararg claves: ByteArray?): String {
        val sha = MessageDigest.getInstance("SHA-256")
        claves.forEach { it?.let(sha::update) }
        return sha.digest().take(16).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")
    }
}
