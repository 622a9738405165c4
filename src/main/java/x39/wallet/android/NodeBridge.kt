package x39.wallet.android

import kotlinx.coroutines.flow.StateFlow

/** El puente entre la pantalla y el nodo de la wallet: estado publicado y cambios de configuración. */
interface NodeBridge {
    val estado: StateFlow<EstadoNodo>
    val config: ConfigNodo?

    /** Adopta la configuración en memoria si una comprobación la ve sana. */
    suspend fun configurar(config: ConfigNodo): EstadoNodo

    /** Borra la configuración guardada y deja de vigilar. */
    suspend fun olvidar()

    /** Prueba una configuración sin tocar la activa. */
    suspend fun probar(config: ConfigNodo): EstadoNodo

    /** Prueba, guarda y adopta la configuración si está sana. */
    suspend fun adoptarSiSano(config: ConfigNodo, paquete: PaqueteEmparejamiento): EstadoNodo

    /** Comprueba la configuración activa y publica el resultado. */
    suspend fun comprobar(): EstadoNodo

    /** Con qué conectar la wallet, solo si el nodo activo está sano ahora; si no, null. */
    suspend fun conexionSana(): ConexionMotor?

    /** Enciende o apaga la vigilancia periódica del nodo. */
    fun vigilar(activo: Boolean)
}

/** Dónde se guarda la configuración del nodo. */
interface AlmacenConfigNodo {
    fun leer(): ConfigNodo?
    fun guardar(config: ConfigNodo, paquete: PaqueteEmparejamiento)
    fun borrar()
}

/** Una comprobación del nodo: lanza si el nodo no sirve. */
fun interface ConexionNodo {
    fun comprobar(c: ConfigNodo, alturaMin: UInt): InfoNodo
}

/** Dice cómo está el túnel del aparato. */
fun interface DetectorTunel {
    fun diagnosticar(): DiagnosticoTunel
}

/** Escucha los avisos de cambio de red; devuelve con qué dejar de escuchar. */
fun interface SenalRed {
    fun escuchar(aviso: () -> Unit): () -> Unit
}
