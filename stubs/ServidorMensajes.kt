/*
 * STAND-IN, not the real server: a small messaging server on this machine, for tries and tests. Over
 * HTTP, POST /buzon/<bh> leaves the body in mailbox <bh>, and GET /buzon/<bh> gives back what that
 * mailbox holds, as a JSON array of Base64 texts.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ServidorMensajes : Closeable {
    private val buzones = ConcurrentHashMap<String, CopyOnWriteArrayList<ByteArray>>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val direccion get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/buzon/") { ex ->
            val bh = ex.requestURI.path.removePrefix("/buzon/")
            val (codigo, cuerpo) = when {
                bh.isEmpty() || '/' in bh -> 404 to "buzón no válido".toByteArray()
                ex.requestMethod == "POST" -> {
                    buzones.getOrPut(bh) { CopyOnWriteArrayList() }.add(ex.requestBody.readBytes())
                    200 to "ok".toByteArray()
                }
                ex.requestMethod == "GET" -> 200 to recibido(bh)
                    .joinToString(",", "[", "]") { "\"" + Base64.getEncoder().encodeToString(it) + "\"" }.toByteArray()
                else -> 405 to byteArrayOf()
            }
            ex.sendResponseHeaders(codigo, cuerpo.size.toLong().takeIf { it > 0 } ?: -1)
            ex.responseBody.use { it.write(cuerpo) }
        }
        http.start()
    }

    /** Lo que ha recibido el buzón [bh], en orden. */
    fun recibido(bh: String): List<ByteArray> = buzones[bh].orEmpty().toList()

    override fun close() = http.stop(0)

    companion object {
        fun arrancar(): ServidorMensajes = ServidorMensajes().also {
            println("Mensajes (stand-in): ${it.direccion}")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            arrancar()
            Thread.currentThread().join()
        }
    }
}
