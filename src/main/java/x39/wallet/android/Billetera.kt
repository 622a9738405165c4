package x39.wallet.android

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.bitcoinj.base.Address
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.Coin
import org.bitcoinj.base.ScriptType
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.Context as ContextoBitcoinj
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.UTXO
import org.bitcoinj.core.UTXOProvider
import org.bitcoinj.crypto.ECKey
import org.bitcoinj.script.ScriptBuilder
import org.bitcoinj.wallet.SendRequest
import org.bitcoinj.wallet.Wallet
import org.json.JSONArray
import org.json.JSONObject
import x39.wallet.Red

/**
 * La wallet de la app en una red: claves y direcciones de bitcoinj, hecha una vez y guardada en el
 * almacenamiento privado. Sus monedas se preguntan al nodo Electrum al enviar.
 */
class Billetera(context: Context, red: Red) {
    private val fichero = File(context.filesDir, "billetera_${red.name.lowercase()}.wallet")
    private val cartera: Wallet =
        if (fichero.exists()) Wallet.loadFromFile(fichero)
        else Wallet.createDeterministic(BitcoinNetwork.valueOf(red.name), ScriptType.P2WPKH).also { it.saveToFile(fichero) }

    fun direccionNueva(): String = cartera.freshReceiveAddress().toString().also { cartera.saveToFile(fichero) }

    /** La dirección de destino; lanza AddressFormatException si no es de esta red. */
    fun direccion(texto: String): Address = cartera.parseAddress(texto)

    /**
     * Firma un pago de [sats] a [destino] con las salidas sin gastar que el nodo conoce, lo difunde
     * por el nodo y devuelve su txid. Lanza InsufficientMoneyException si no llega.
     */
    fun enviar(conexion: ConexionMotor, destino: Address, sats: Long): String =
        NodoX39.abrir(conexion.electrum, conexion.huellaCertificado, conexion.proxySocks5).use { s ->
            // bitcoinj pide su contexto en cada hilo que firma.
            ContextoBitcoinj.propagate(ContextoBitcoinj())
            cartera.setUTXOProvider(SalidasDelNodo(s, cartera))
            val peticion = SendRequest.to(destino, Coin.valueOf(sats))
            cartera.completeTx(peticion)
            val txid = s.llamar("blockchain.transaction.broadcast", ByteUtils.formatHex(peticion.tx.serialize())) as String
            cartera.saveToFile(fichero)
            txid
        }

    /** Las salidas sin gastar de las claves de la wallet, leídas del nodo y de sus transacciones. */
    private class SalidasDelNodo(private val s: NodoX39.Sesion, private val cartera: Wallet) : UTXOProvider {
        override fun getOpenTransactionOutputs(keys: List<ECKey>): List<UTXO> = keys.flatMap { clave ->
            val script = ScriptBuilder.createP2WPKHOutputScript(clave)
            // Electrum indexa por el SHA-256 del script, con los bytes al revés.
            val hash = MessageDigest.getInstance("SHA-256").digest(script.program()).reversedArray().let(ByteUtils::formatHex)
            val lista = s.llamar("blockchain.scripthash.listunspent", hash) as JSONArray
            (0 until lista.length()).map { i ->
                val u = lista.getJSONObject(i)
                val hex = s.llamar("blockchain.transaction.get", u.getString("tx_hash")) as String
                val tx = Transaction.read(ByteBuffer.wrap(ByteUtils.parseHex(hex)))
                val salida = tx.getOutput(u.getLong("tx_pos"))
                check(salida.scriptPubKey.program().contentEquals(script.program())) {
                    "el nodo dio una salida que no es de esta wallet"
                }
                UTXO(tx.txId, u.getLong("tx_pos"), salida.value, u.getInt("height"), tx.isCoinBase, salida.scriptPubKey)
            }
        }

        override fun getChainHeadHeight(): Int =
            (s.llamar("blockchain.headers.subscribe") as JSONObject).getInt("height")

        override fun network() = cartera.network()
    }
}
