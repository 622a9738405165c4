package x39.wallet.android

import x39.wallet.Red

/** Cómo se llega al nodo: por el túnel X-39 o por un túnel externo (VPN) hasta el nodo propio. */
enum class ModoTunel { X39, EXTERNO }

enum class EstadoTunel { CON_RUTA, APAGADO, DESCONOCIDO }

data class DiagnosticoTunel(val estado: EstadoTunel, val detalle: String)

/** Lo que se guarda junto a una configuración: de dónde salió. */
data class PaqueteEmparejamiento(val nombre: String)

/** Con qué conecta la wallet con un nodo comprobado sano. */
data class ConexionMotor(
    val electrum: String,
    val huellaCertificado: String?,
    val generacion: Int,
    val proxySocks5: String?,
)

/** El resultado de una comprobación. */
data class InfoNodo(val versionServidor: String, val altura: UInt, val latenciaMs: Long, val cifrado: Boolean)

sealed class EstadoNodo {
    val sano: Boolean get() = this is Sano

    data object Conectando : EstadoNodo()
    data object SinConfigurar : EstadoNodo()
    data class Sano(val info: InfoNodo, val sinCifrar: Boolean) : EstadoNodo()
    data class Caido(val segundosCaido: Long, val motivo: String, val esperaSegundos: Long) : EstadoNodo()
    data class RedIncorrecta(val red: Red, val mensaje: String) : EstadoNodo()
    data class HuellaIncorrecta(val mensaje: String) : EstadoNodo()
}

/** Esquema, host y puerto de `ssl://host:puerto` o `tcp://host:puerto`; null si no tiene esa forma. */
internal fun direccion(electrum: String): Triple<String, String, Int>? {
    val m = FORMA_SERVIDOR.matchEntire(electrum.trim()) ?: return null
    val (esquema, host, puerto) = m.destructured
    return Triple(esquema, host.removePrefix("[").removeSuffix("]"), puerto.toIntOrNull() ?: return null)
}

/** Host y puerto de `host:puerto`; null si no tiene esa forma. */
internal fun hostPuerto(texto: String): Pair<String, Int>? =
    direccion("tcp://${texto.trim()}")?.let { it.second to it.third }

private val ESQUEMA = Regex("(ssl|tcp)://.*")
private val FORMA_SERVIDOR = Regex("""(ssl|tcp)://(\[[0-9A-Fa-f:.]+]|[^:/\[\]\s]+):(\d{1,5})""")
private val HOST = Regex("""[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*""")
private val HUELLA = Regex("[0-9a-f]{64}")

/** Un nodo: red, modo, servidor Electrum y, si los hay, huella del certificado y proxy SOCKS5. */
data class ConfigNodo(
    val red: Red,
    val tunel: ModoTunel,
    val electrum: String,
    val huellaServidor: String? = null,
    val proxySocks5: String? = null,
) {
    /** Por qué no se puede usar esta configuración, o null si se puede. */
    fun invalida(): String? {
        if (!ESQUEMA.matches(electrum.trim())) return "el servidor ha de empezar por ssl:// o tcp://"
        val (esquema, host, puerto) = direccion(electrum) ?: return "el servidor ha de ser ssl://host:puerto o tcp://host:puerto"
        if (!HOST.matches(host)) return "el host del servidor no es válido: $host"
        if (puerto !in 1..65535) return "el puerto ha de estar entre 1 y 65535"
        val huella = huellaNormalizada(huellaServidor)
        if (huella != null && !HUELLA.matches(huella)) return "la huella ha de ser SHA-256: 64 cifras hexadecimales"
        if (huella != null && esquema != "ssl") return "la huella solo vale con ssl://"
        val proxy = proxySocks5?.takeIf { it.isNotBlank() }
        if (proxy != null && hostPuerto(proxy).let { it == null || it.second !in 1..65535 }) {
            return "el proxy SOCKS5 ha de ser host:puerto"
        }
        return null
    }

    fun host(): String = direccion(electrum)?.second ?: electrum
}

/** La huella en minúsculas y sin separadores, o null si no hay. */
internal fun huellaNormalizada(huella: String?): String? =
    huella?.takeIf { it.isNotBlank() }?.replace(":", "")?.trim()?.lowercase()

/** Texto de la excepción que lanza NodoX39 cuando el nodo va por detrás de la altura exigida. */
internal fun alturaInsuficiente(altura: UInt, minima: UInt) = "altura $altura por debajo de $minima"

private val ALTURA_INSUFICIENTE = Regex("""altura (\d+) por debajo de (\d+)""")

/** El mensaje para la pantalla si el fallo fue de altura insuficiente; si no, null. */
fun mensajeAlturaSiAplica(mensaje: String?): String? =
    mensaje?.let { ALTURA_INSUFICIENTE.find(it) }?.destructured?.let { (vista, minima) ->
        "el nodo va por detrás de lo ya visto: bloque $vista frente a $minima"
    }

/** Un fallo de conexión dicho en llano. */
fun mensajeLlano(mensaje: String): String {
    val m = mensaje.lowercase()
    return when {
        "refused" in m -> "conexión rechazada: nada escucha en ese puerto"
        "timed out" in m || "timeout" in m -> "el nodo no respondió a tiempo"
        "unknownhost" in m || "unable to resolve" in m || "no address associated" in m ->
            "no se encuentra el nombre del servidor"
        "unreachable" in m || "no route" in m -> "el servidor es inalcanzable desde esta red"
        "certificate" in m || "certpath" in m || "trust anchor" in m ->
            "el certificado del servidor no es de confianza"
        "ssl" in m || "tls" in m || "handshake" in m -> "falló el cifrado TLS con el servidor"
        "cerró" in m || "eof" in m || "reset" in m -> "el servidor cortó la conexión"
        else -> mensaje
    }
}

/** La línea sin el servidor ni el proxy de la configuración, para el registro. */
fun String.sinDirecciones(c: ConfigNodo): String {
    var s = this
    for ((texto, marca) in listOf(
        c.electrum to "[servidor]",
        c.proxySocks5 to "[proxy]",
        c.host() to "[host]",
        c.proxySocks5?.let { hostPuerto(it)?.first } to "[proxy]",
    )) {
        if (!texto.isNullOrBlank()) s = s.replace(texto.trim(), marca)
    }
    return s
}
