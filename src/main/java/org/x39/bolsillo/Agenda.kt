package org.x39.bolsillo

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** La agenda de contactos, guardada en el almacenamiento privado de la app. */
class Agenda(private val fichero: File) {

    constructor(context: Context) : this(File(context.filesDir, "agenda.json"))

    /** Un contacto: [bh] es su identificador, sacado de su clave ML-KEM al guardarlo por primera vez. */
    class Contacto(
        val bh: String,
        val nombre: String,
        val verificado: Boolean,
        val mlkem: ByteArray,
        val dsa: ByteArray?,
    )

    private val contactos = LinkedHashMap<String, Contacto>()

    init {
        if (fichero.exists()) {
            val lista = JSONArray(fichero.readText())
            for (i in 0 until lista.length()) {
                val o = lista.getJSONObject(i)
                val c = Contacto(
                    o.getString("bh"), o.getString("nombre"), o.getBoolean("verificado"),
                    Base64.decode(o.getString("mlkem"), Base64.NO_WRAP),
                    o.optString("dsa").takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.NO_WRAP) },
                )
                contactos[c.bh] = c
            }
        }
    }

    @Synchronized
    fun contactos(): List<Contacto> = contactos.values.toList()

    @Synchronized
    fun contacto(bh: String): Contacto? = contactos[bh]

    /** Guarda una identidad completa; la misma clave ML-KEM es el mismo contacto. Devuelve su bh. */
    fun guardar(nombre: String, mlkem: ByteArray, dsa: ByteArray): String = guardarClaves(nombre, mlkem, dsa)

    /** Guarda una clave pública sola (solo para cifrar). Devuelve su bh. */
    fun guardar(nombre: String, pub: ByteArray): String = guardarClaves(nombre, pub, null)

    @Synchronized
    fun marcarVerificado(bh: String, verificado: Boolean) {
        val c = contactos[bh] ?: return
        poner(Contacto(c.bh, c.nombre, verificado, c.mlkem, c.dsa))
    }

    /** Da al contacto [bh] claves nuevas, con la marca de verificado que se indique. */
    @Synchronized
    fun cambiarClaves(bh: String, mlkem: ByteArray, dsa: ByteArray?, verificado: Boolean) {
        val c = contactos[bh] ?: return
        comprobarClaves(mlkem, dsa)
        poner(Contacto(c.bh, c.nombre, verificado, mlkem, dsa))
    }

    @Synchronized
    private fun guardarClaves(nombre: String, mlkem: ByteArray, dsa: ByteArray?): String {
        comprobarClaves(mlkem, dsa)
        val previo = contactos.values.firstOrNull { it.mlkem.contentEquals(mlkem) }
        val bh = previo?.bh ?: MessageDigest.getInstance("SHA-256").digest(mlkem)
            .take(16).joinToString("") { "%02x".format(it) }
        // Con las mismas claves se conserva la verificación; con otras hay que volver a comparar.
        val verificado = previo != null && previo.verificado && previo.dsa.contentEquals(dsa)
        poner(Contacto(bh, nombre, verificado, mlkem, dsa))
        return bh
    }

    private fun comprobarClaves(mlkem: ByteArray, dsa: ByteArray?) {
        require(mlkem.size == Mensajeria.TAM_MLKEM) { "la clave ML-KEM-1024 ha de tener ${Mensajeria.TAM_MLKEM} bytes" }
        require(dsa == null || dsa.size in Mensajeria.TAMS_MLDSA) { "la clave ML-DSA no tiene un tamaño válido" }
    }

    private fun poner(c: Contacto) {
        contactos[c.bh] = c
        val lista = JSONArray()
        for (x in contactos.values) {
            lista.put(JSONObject()
                .put("bh", x.bh).put("nombre", x.nombre).put("verificado", x.verificado)
                .put("mlkem", Base64.encodeToString(x.mlkem, Base64.NO_WRAP))
                .put("dsa", x.dsa?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""))
        }
        val temporal = File(fichero.path + ".tmp")
        temporal.writeText(lista.toString())
        if (!temporal.renameTo(fichero)) throw java.io.IOException("no se pudo guardar la agenda")
    }
}
