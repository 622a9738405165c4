/*
 * STAND-IN, not the real server: a small Electrum server on this machine, for tries and tests. It
 * speaks Electrum's JSON-RPC (one JSON object a line) over plain TCP and over TLS, with a self-signed
 * certificate that the JDK's keytool makes at start. It is no Bitcoin node: its chain is a tip height
 * given at start, its coins are the fundings made with the method x39.fondear (or fondear()), and it
 * keeps the transactions it is sent, taking one only if it spends unspent outputs with valid signatures.
 */
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.bitcoinj.base.AddressParser
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.Coin
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.script.Script
import org.json.JSONArray
import org.json.JSONObject

class ServidorElectrum(red: String, altura: Int) : Closeable {
    private val network = BitcoinNetwork.fromString(red).orElseThrow { IllegalArgumentException("red desconocida: $red") }
    val genesis: String = NetworkParameters.of(network).genesisBlock.hashAsString

    @Volatile var altura: Int = altura
    /** Conexiones aceptadas desde el arranque. */
    val conexiones = AtomicInteger()

    private val transacciones = HashMap<Sha256Hash, Transaction>()
    /** Salidas sin gastar, con la altura de su transacción (0: aún sin bloque). */
    private val sinGastar = LinkedHashMap<TransactionOutPoint, Int>()

    private val tcp = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val tls: ServerSocket
    val huella: String
    val puertoTcp get() = tcp.localPort
    val puertoTls get() = tls.localPort

    init {
        val almacen = File.createTempFile("electrum", ".p12").apply { delete(); deleteOnExit() }
        val clave = "x39stub".toCharArray()
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "electrum",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "3650",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
            "-keystore", almacen.path, "-storepass", String(clave), "-keypass", String(clave),
        ).redirectErrorStream(true).start()
        val salida = keytool.inputStream.readBytes().decodeToString()
        check(keytool.waitFor() == 0) { "keytool falló: $salida" }
        val ks = KeyStore.getInstance("PKCS12").apply { almacen.inputStream().use { load(it, clave) } }
        huella = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("electrum").encoded)
            .joinToString("") { "%02x".format(it) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, clave) }
        val contexto = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        tls = contexto.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        for (s in listOf(tcp, tls)) thread(isDaemon = true, name = "electrum-${s.localPort}") { aceptar(s) }
    }

    private fun aceptar(servidor: ServerSocket) {
        while (!servidor.isClosed) {
            val cliente = try { servidor.accept() } catch (e: java.io.IOException) { return }
            conexiones.incrementAndGet()
            thread(isDaemon = true) { atender(cliente) }
        }
    }

    private fun atender(cliente: Socket) = cliente.use {
        val lector = it.getInputStream().bufferedReader()
        val escritor = it.getOutputStream().bufferedWriter()
        try {
            while (true) {
                val peticion = JSONObject(lector.readLine() ?: return)
                val respuesta = JSONObject().put("jsonrpc", "2.0").put("id", peticion.opt("id"))
                try {
                    respuesta.put("result", responder(peticion.getString("method"), peticion.optJSONArray("params") ?: JSONArray()) ?: JSONObject.NULL)
                } catch (e: Exception) {
                    respuesta.put("error", JSONObject().put("code", 1).put("message", e.message ?: e.toString()))
                }
                escritor.write(respuesta.toString())
                escritor.write("\n")
                escritor.flush()
            }
        } catch (e: java.io.IOException) {
            // El cliente se fue.
        }
    }

    @Synchronized
    private fun responder(metodo: String, p: JSONArray): Any? = when (metodo) {
        "server.version" -> JSONArray().put("X39 Electrum stand-in 1.0").put("1.4")
        "server.features" -> JSONObject().put("genesis_hash", genesis).put("hash_function", "sha256")
            .put("protocol_min", "1.4").put("protocol_max", "1.4").put("server_version", "X39 Electrum stand-in 1.0")
        "server.ping" -> null
        "blockchain.headers.subscribe" -> JSONObject().put("height", altura)
        "blockchain.scripthash.listunspent" -> JSONArray().also { lista ->
            for ((punto, alt) in sinGastar) {
                val salida = transacciones.getValue(punto.hash()).getOutput(punto.index())
                if (hashDeScript(salida.scriptPubKey) == p.getString(0)) lista.put(JSONObject()
                    .put("tx_hash", punto.hash().toString()).put("tx_pos", punto.index())
                    .put("height", alt).put("value", salida.value.value))
            }
        }
        "blockchain.transaction.get" -> transacciones[Sha256Hash.wrap(p.getString(0))]?.let { ByteUtils.formatHex(it.serialize()) }
            ?: throw IllegalArgumentException("no tengo esa transacción")
        "blockchain.transaction.broadcast" -> difundir(Transaction.read(ByteBuffer.wrap(ByteUtils.parseHex(p.getString(0))))).toString()
        "x39.fondear" -> fondear(p.getString(0), p.getLong(1))
        else -> throw IllegalArgumentException("método desconocido: $metodo")
    }

    /** Acepta [tx] si gasta salidas sin gastar con firmas válidas: las gasta y añade las suyas. */
    private fun difundir(tx: Transaction): Sha256Hash {
        tx.inputs.forEachIndexed { i, entrada ->
            val punto = entrada.outpoint
            require(punto in sinGastar) { "entrada ya gastada o desconocida: $punto" }
            val gastada = transacciones.getValue(punto.hash()).getOutput(punto.index())
            entrada.scriptSig.correctlySpends(tx, i, entrada.witness, gastada.value, gastada.scriptPubKey, Script.ALL_VERIFY_FLAGS)
        }
        tx.inputs.forEach { sinGastar.remove(it.outpoint) }
        anotar(tx, 0)
        return tx.txId
    }

    private fun anotar(tx: Transaction, alturaTx: Int) {
        transacciones[tx.txId] = tx
        for (i in tx.outputs.indices) sinGastar[TransactionOutPoint(i.toLong(), tx.txId)] = alturaTx
    }

    /** Mina un bloque con un pago de [sats] a [direccion]; devuelve su txid. */
    @Synchronized
    fun fondear(direccion: String, sats: Long): String {
        val tx = Transaction()
        val origen = Sha256Hash.of("fondeo ${transacciones.size} $direccion".toByteArray())
        tx.addInput(TransactionInput(tx, byteArrayOf(), TransactionOutPoint(0, origen)))
        tx.addOutput(Coin.valueOf(sats), AddressParser.getDefault(network).parseAddress(direccion))
        altura += 1
        anotar(tx, altura)
        return tx.txId.toString()
    }

    @Synchronized
    fun tiene(txid: String): Boolean = transacciones.containsKey(Sha256Hash.wrap(txid))

    override fun close() {
        tcp.close()
        tls.close()
    }

    companion object {
        /** Electrum indexa por el SHA-256 del script de salida, con los bytes al revés. */
        fun hashDeScript(script: Script): String =
            ByteUtils.formatHex(Sha256Hash.hash(script.program()).reversedArray())

        /** Argumentos: red (mainnet, testnet, signet, regtest) y altura de la punta. */
        fun arrancar(args: Array<String>): ServidorElectrum {
            val s = ServidorElectrum(args.getOrElse(0) { "regtest" }, args.getOrElse(1) { "150" }.toInt())
            println("Electrum (stand-in) red ${args.getOrElse(0) { "regtest" }}, altura ${s.altura}")
            println("  tcp://127.0.0.1:${s.puertoTcp}")
            println("  ssl://127.0.0.1:${s.puertoTls}  huella SHA-256 del certificado: ${s.huella}")
            return s
        }

        @JvmStatic
        fun main(args: Array<String>) {
            arrancar(args)
            Thread.currentThread().join()
        }
    }
}
