package org.x39.bolsillo

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyPairGenerator
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters
import org.json.JSONObject

/**
 * La identidad propia: un par ML-KEM-1024 y un par ML-DSA-65, hechos una vez y guardados en el
 * almacenamiento privado. Fuera salen solo las claves públicas.
 */
class Identidad private constructor(val mlkem: ByteArray, val dsa: ByteArray) {

    /** ¿Es [clave] una de las claves públicas propias? */
    fun esPropia(clave: ByteArray): Boolean = clave.contentEquals(mlkem) || clave.contentEquals(dsa)

    val huella: String get() = Mensajeria.huella(mlkem, dsa)

    companion object {
        @Synchronized
        fun de(context: Context): Identidad {
            val fichero = File(context.filesDir, "identidad.json")
            if (!fichero.exists()) fichero.writeText(nueva().toString())
            val o = JSONObject(fichero.readText())
            return Identidad(
                Base64.decode(o.getString("mlkem"), Base64.NO_WRAP),
                Base64.decode(o.getString("dsa"), Base64.NO_WRAP),
            )
        }

        private fun nueva(): JSONObject {
            val azar = SecureRandom()
            val kem = MLKEMKeyPairGenerator().apply {
                init(MLKEMKeyGenerationParameters(azar, MLKEMParameters.ml_kem_1024))
            }.generateKeyPair()
            val firma = MLDSAKeyPairGenerator().apply {
                init(MLDSAKeyGenerationParameters(azar, MLDSAParameters.ml_dsa_65))
            }.generateKeyPair()
            fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
            return JSONObject()
                .put("mlkem", b64((kem.public as MLKEMPublicKeyParameters).encoded))
                .put("mlkem_privada", b64((kem.private as MLKEMPrivateKeyParameters).encoded))
                .put("dsa", b64((firma.public as MLDSAPublicKeyParameters).encoded))
                .put("dsa_privada", b64((firma.private as MLDSAPrivateKeyParameters).encoded))
        }
    }
}
