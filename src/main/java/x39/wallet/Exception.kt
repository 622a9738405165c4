package x39.wallet

/** Los fallos con nombre del nodo de la wallet. */
sealed class Exception(mensaje: String) : kotlin.Exception(mensaje) {
    /** El servidor respondió, pero su bloque génesis es de otra red. */
    class RedServidor(mensaje: String) : Exception(mensaje)

    /** El certificado del servidor no tiene la huella SHA-256 fijada. */
    class HuellaServidor(mensaje: String) : Exception(mensaje)

    /** La red pedida no se permite en esta edición. */
    class RedProhibida(mensaje: String) : Exception(mensaje)
}
