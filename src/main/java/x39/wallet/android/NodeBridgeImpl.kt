/*
 * Watches one configured wallet node and publishes its health as a StateFlow of EstadoNodo.
 * configurar, adoptarSiSano and olvidar change the active config under cerrojo and bump
 * generacion. comprobar and the adopting calls take a snapshot of that generation before their
 * slow check and publish only if it is unchanged afterwards. comprobarUnaVez turns one probe into
 * a state, checking config validity, the VPN requirement and the X-39 tunnel gate before any
 * socket is opened. vigilar runs a loop of comprobar calls spaced by a fixed or growing wait, and
 * a signal from senalRed can cut that wait short through the conflated despertador channel.
 */
package x39.wallet.android

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import x39.wallet.Red

/**
 * El puente del nodo de la wallet (Android). Decide cuándo comprobar el nodo, cuándo se abre la
 * puerta del túnel y qué estado publicar.
 *
 *  - **Puerta cerrada.** En modo X-39 con el túnel sin ruta no se abre socket.
 *  - **Cada cambio de configuración caduca lo anterior.** Guardar, olvidar o adoptar sube la
 *    generación; un resultado iniciado antes no toca el StateFlow.
 *  - **El aviso de red no decide.** Un aviso sin efecto (túnel con ruta y nodo sano) se anuncia y
 *    se vuelve a esperar; uno real adelanta la comprobación.
 */
class NodeBridgeImpl(
    private val ajustes: AlmacenConfigNodo,
    private val ambito: CoroutineScope,
    /** ¿Hay una VPN activa? Se exige antes de conectar en modo túnel externo. */
    private val hayVpnActiva: () -> Boolean,
    private val esperar: suspend (Long) -> Unit = { delay(it) },
    private val comprobador: ConexionNodo = ConexionNodo { c, alturaMin -> NodoX39.comprobar(c, alturaMin) },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** Altura mínima que se exige a un nodo de cada red. */
    private val alturaSuelo: (Red) -> UInt = { 0u },
    /** Diagnóstico del túnel del aparato. **Esto decide si en modo X-39 se abre la puerta.** */
    private val diagnosticoTunel: DetectorTunel = DetectorTunel {
        // With no detector injected, the diagnosis is never CON_RUTA, so in X-39 mode the gate
        // stays shut and every check ends as Caido.
        DiagnosticoTunel(EstadoTunel.DESCONOCIDO, "sin detector de túnel inyectado")
    },
    // Los fallos se anuncian en el registro, no se descartan: un nodo caído que no muestra por qué
    // es una caja negra.
    private val registrar: (String) -> Unit = { mensaje -> Log.i(ETIQUETA_REGISTRO, mensaje) },
    /**
     * Avisos del sistema de que la red cambió. Que no se pueda escuchar la red NO desactiva la
     * vigilancia: sigue con la espera creciente. El aviso nunca IMPONE estado: despierta la espera,
     * y quien decide el estado sigue siendo la comprobación y el túnel. Hay aviso sin efecto: si el
     * túnel sigue con ruta y el nodo sano, no se prueba nada; se anuncia y se vuelve a esperar, con
     * la espera que ya venía.
     */
    private val senalRed: SenalRed = SenalRed { {} },
    /** Espera de rebote tras un aviso de cambio de red. */
    private val reboteMs: Long = REBOTE_MS,
) : NodeBridge {

    // The waits are in milliseconds: a fixed minute while healthy, and after failures 2 s doubling
    // up to a 300 s ceiling.
    companion object {
        const val ETIQUETA_REGISTRO = "x39.nodo"

        /** Rebote tras el aviso de cambio de red. */
        const val REBOTE_MS = 500L

        /** Espera entre comprobaciones con el nodo sano. */
        private const val ESPERA_SANO_MS = 60_000L

        /** Base de la primera espera tras una caída. */
        private const val BASE_CAIDO_MS = 2_000L

        /** Techo de la espera tras caídas. */
        private const val TECHO_CAIDO_MS = 300_000L
    }

    // Read once at construction; afterwards it changes only through configurar, adoptarSiSano and
    // olvidar.
    @Volatile private var activa: ConfigNodo? = ajustes.leer()
    private val _estado = MutableStateFlow<EstadoNodo>(EstadoNodo.Conectando)
    override val estado: StateFlow<EstadoNodo> = _estado

    // Al arrancar: hay algo que vigilar → Conectando; si no, SinConfigurar hasta que haya nodo.
    init {
        // Replaces the placeholder Conectando from the field initializer, so an app with no stored
        // node starts as SinConfigurar.
        _estado.value = if (activa == null)
            EstadoNodo.SinConfigurar else EstadoNodo.Conectando
    }
    // CONFLATED keeps at most one pending wake-up, so a burst of network signals wakes the loop
    // only once.
    private val despertador = Channel<Unit>(Channel.CONFLATED)

    /** Sube con cada cambio de configuración; un resultado de otra generación no se publica. */
    private val generacion = AtomicInteger(0)

    /** Generación en la que el nodo se vio sano por última vez, o -1. */
    @Volatile private var generacionSano = -1

    // Guards activa, generacion changes, alturaVista, caidoDesde and publication, so a check never
    // publishes for a config that was replaced during it.
    private val cerrojo = Mutex()

    /** Mayor altura vista del nodo activo. */
    private var alturaVista: UInt = 0u

    override val config: ConfigNodo? get() = activa

    /** Espera exponencial tras caídas, con hasta un 20 % de jitter y con techo. */
    internal fun esperaMs(intento: Int): Long {
        // The shift is capped at 8 and the result at TECHO_CAIDO_MS: attempt 0 gives 2000, attempt
        // 3 gives 16000, and attempt 8 gives 512000, which is cut to 300000.
        val base = (BASE_CAIDO_MS shl minOf(intento, 8)).coerceAtMost(TECHO_CAIDO_MS)
        // Up to 20 % is added and then capped again: attempt 3 lands between 16000 and 19200 ms,
        // while from attempt 8 on it is always exactly 300000.
        return (base + (base * Random.nextDouble(0.0, 0.2)).toLong()).coerceAtMost(TECHO_CAIDO_MS)
    }

    // Adopts the config in memory only if a fresh check is Sano; unlike adoptarSiSano it never
    // calls ajustes.guardar, so nothing is persisted.
    override suspend fun configurar(config: ConfigNodo): EstadoNodo =
        withContext(io) {
            // The generation is captured before the slow check; if anything changes the config
            // meanwhile, the result is returned to the caller but not applied.
            val clave = generacion.get()
            val altura = alturaSuelo(config.red)
            val estado = comprobarUnaVez(config, altura)
            cerrojo.withLock {
                // If the caller was cancelled while waiting for the lock, this throws instead of
                // publishing.
                ensureActive()
                if (clave != generacion.get() || estado !is EstadoNodo.Sano) estado
                else {
                    activa = config
                    // Bumping the generation makes any comprobar still in flight for the old
                    // config drop its result.
                    val nueva = generacion.incrementAndGet()
                    // alturaVista starts from the higher of the required floor and the height just
                    // seen, and later checks demand at least that.
                    alturaVista = maxOf(altura, estado.info.altura)
                    caidoDesde = 0L
                    generacionSano = nueva
                    _estado.value = estado
                    estado
                }
            }
        }

    // If ajustes.borrar throws, the watch is already stopped, but activa, the generation and the
    // published state stay as they were.
    @Throws(IOException::class)
    override suspend fun olvidar() {
        // The watch is stopped first so its loop does not run a check against the config being
        // removed.
        vigilar(false)
        cerrojo.withLock {
            ajustes.borrar()
            // The config is read again after deleting rather than set to null, so whatever
            // ajustes.leer still yields becomes active and decides between SinConfigurar and
            // Conectando.
            activa = ajustes.leer()
            generacion.incrementAndGet()
            generacionSano = -1
            _estado.value = if (activa == null) EstadoNodo.SinConfigurar else EstadoNodo.Conectando
        }
    }

    // A dry run: it never touches activa, the generation or the StateFlow.
    override suspend fun probar(config: ConfigNodo): EstadoNodo = withContext(io) {
        val altura = alturaSuelo(config.red)
        comprobarUnaVez(config, altura)
    }

    // Unlike configurar, every refusal after a healthy probe is reported as a Caido with a reason,
    // and adoption only happens after the config is saved.
    override suspend fun adoptarSiSano(config: ConfigNodo, paquete: PaqueteEmparejamiento): EstadoNodo =
        withContext(io) {
            val clave = generacion.get()
            val alturaInicial = alturaSuelo(config.red)
            val estado = comprobarUnaVez(config, alturaInicial)
            if (estado !is EstadoNodo.Sano) return@withContext estado
            cerrojo.withLock {
                ensureActive()
                // Another config change won the race during the probe, so this result is stale and
                // is not saved.
                if (clave != generacion.get()) {
                    return@withContext EstadoNodo.Caido(
                        0,
                        "la configuración del nodo cambió durante la comprobación: no se guarda",
                        0,
                    )
                }
                // The floor is read again under the lock because it may have risen during the
                // probe; a node reporting block 90 against a floor of 100 is refused.
                val alturaFinal = maxOf(alturaInicial, alturaSuelo(config.red))
                if (estado.info.altura < alturaFinal) {
                    return@withContext EstadoNodo.Caido(
                        0,
                        "ese nodo va por detrás de lo ya visto: bloque ${estado.info.altura} frente a $alturaFinal",
                        0,
                    )
                }
                // If saving fails, activa and the generation are left unchanged, so memory never
                // holds a config that storage lacks.
                try {
                    ajustes.guardar(config, paquete)
                } catch (e: Exception) {
                    return@withContext EstadoNodo.Caido(
                        0,
                        "no se pudo guardar la configuración del nodo: ${e.message ?: e.javaClass.simpleName}",
                        0,
                    )
                }
                activa = config
                val adoptada = generacion.incrementAndGet()
                alturaVista = maxOf(alturaFinal, estado.info.altura)
                caidoDesde = 0L
                generacionSano = adoptada
                _estado.value = estado
                estado
            }
        }

    // Only this path fills in segundosCaido, and it publishes Conectando before a socket is
    // actually opened.
    override suspend fun comprobar(): EstadoNodo = withContext(io) {
        // Generation, config and seen height are read together under the lock so they belong to
        // the same configuration.
        val (clave, config, vista) = cerrojo.withLock {
            Triple(generacion.get(), activa, alturaVista)
        }
        if (config == null) {
            cerrojo.withLock { if (clave == generacion.get()) _estado.value = EstadoNodo.SinConfigurar }
            return@withContext EstadoNodo.SinConfigurar
        }
        // Demands the higher of the height already seen and the network floor, so a node that went
        // backwards is treated as failing.
        val altura = maxOf(vista, alturaSuelo(config.red))
        // The gate is checked only for a valid config; an invalid one goes straight to
        // comprobarUnaVez, which reports why it is invalid.
        val previoCaido = if (config.invalida() == null) puertaTunel(config) else null
        val resultado: EstadoNodo = if (previoCaido != null) previoCaido else {
            // Conectando is published only when a socket will be tried; a closed gate goes
            // straight to its Caido with no flicker.
            cerrojo.withLock { if (clave == generacion.get()) _estado.value = EstadoNodo.Conectando }
            // true tells comprobarUnaVez that the gate was already checked, so the tunnel is not
            // diagnosed twice.
            comprobarUnaVez(config, altura, true)
        }
        cerrojo.withLock {
            // The config changed during the check: nothing is published, and the caller gets
            // whatever the newer generation already put in the flow.
            if (clave != generacion.get()) return@withLock _estado.value
            val publicado: EstadoNodo = when (resultado) {
                is EstadoNodo.Sano -> {
                    alturaVista = maxOf(alturaVista, resultado.info.altura)
                    caidoDesde = 0L
                    resultado
                }
                is EstadoNodo.Caido -> conCaida(resultado)
                else -> resultado
            }
            // A healthy result records this generation; any other result clears it, and
            // conexionSana relies on this.
            generacionSano = if (publicado.sano) clave else -1
            _estado.value = publicado
            publicado
        }
    }

    // Returns connection data only when a healthy result was published in the same generation this
    // call started in, so a config swapped mid-check yields null.
    override suspend fun conexionSana(): ConexionMotor? {
        val generacionAntigua = generacion.get()
        val config = activa ?: return null
        // Called without the lock, so a config change can land during it; the three conditions
        // below catch that.
        val estado = comprobar()

        // Blank fingerprint or proxy strings are passed on as null.
        return if (!estado.sano || generacionAntigua != generacion.get() || generacionSano != generacionAntigua) null else
            ConexionMotor(
                electrum = config.electrum,
                huellaCertificado = config.huellaServidor?.takeIf { it.isNotBlank() },
                generacion = generacionAntigua,
                proxySocks5 = config.proxySocks5?.takeIf { it.isNotBlank() },
            )
    }

    /**
     * Una comprobación del nodo traducida a estado: todo fallo es información para la pantalla, no
     * una excepción (salvo la cancelación).
     */
    private fun comprobarUnaVez(
        c: ConfigNodo,
        alturaMin: UInt,
        puertaYaMirada: Boolean = false,
    ): EstadoNodo {
        // Order matters: invalid config, then the VPN requirement, then the tunnel gate, and only
        // then the network.
        c.invalida()?.let { return EstadoNodo.Caido(0, it, 0) }

        // «Mi nodo» por túnel externo: una VPN activa se EXIGE.
        if (c.tunel == ModoTunel.EXTERNO && !hayVpnActiva()) {
            return EstadoNodo.Caido(0, "túnel externo no activo: se exige una VPN activa en el aparato", 0)
        }

        // LA PUERTA: en modo X-39, si el túnel no está con ruta, el socket no se abre.
        if (!puertaYaMirada) {
            puertaTunel(c)?.let { return it }
        }

        // The name labels log lines only.
        val nombre = if (c.tunel == ModoTunel.X39) "X-39" else "Mi nodo"

        return try {
            val info = comprobador.comprobar(c, alturaMin)
            if (c.tunel == ModoTunel.X39) {
                registrar(
                    "$nombre: nodo sano por el túnel (servidor ${info.versionServidor}, " +
                        "altura ${info.altura}, ${info.latenciaMs} ms)",
                )
            }
            // The second argument is the negation of info.cifrado.
            EstadoNodo.Sano(info, !info.cifrado)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that stopping the watch really stops it instead of
            // turning into a Caido state.
            throw e
        } catch (e: x39.wallet.Exception.RedServidor) {
            // Log lines go through sinDirecciones(c); the state built next gets the raw message.
            registrar("$nombre: el servidor respondió pero es de otra red: ${e.message.orEmpty().sinDirecciones(c)}")
            EstadoNodo.RedIncorrecta(c.red, e.message ?: "")
        } catch (e: x39.wallet.Exception.HuellaServidor) {
            registrar("$nombre: certificado rechazado: ${e.message.orEmpty().sinDirecciones(c)}")
            EstadoNodo.HuellaIncorrecta(e.message ?: "")
        } catch (e: x39.wallet.Exception.RedProhibida) {
            // This case is not logged.
            EstadoNodo.Caido(0, "red no permitida en esta edición", 0)
        } catch (e: Exception) {
            // A height message from mensajeAlturaSiAplica takes precedence over the plain text and
            // over the tunnel diagnosis.
            val mensajeAltura = mensajeAlturaSiAplica(e.message)
            val llano = mensajeAltura ?: mensajeLlano(e.message ?: e.javaClass.simpleName)
            if (mensajeAltura != null) {
                registrar("$nombre: ${mensajeAltura.sinDirecciones(c)}")
                EstadoNodo.Caido(0, mensajeAltura, 0)
            } else if (c.tunel == ModoTunel.X39) {
                // In X-39 mode the screen gets the message for the tunnel state, while the
                // underlying error appears only in the log.
                val diag = diagnosticar()
                registrar("$nombre: conexión fallida (${llano.sinDirecciones(c)}); diagnóstico del túnel: ${diag.estado} (${diag.detalle.sinDirecciones(c)})")
                EstadoNodo.Caido(0, NodoX39.mensajeFallo(diag.estado), 0)
            } else {
                registrar("$nombre: conexión fallida (${llano.sinDirecciones(c)})")
                EstadoNodo.Caido(0, llano, 0)
            }
        }
    }

    // Un fallo del detector no puede tirar la vigilancia.
    private fun diagnosticar(): DiagnosticoTunel = try {
        diagnosticoTunel.diagnosticar()
    } catch (e: CancellationException) {
        // Cancellation keeps propagating; any other detector failure becomes DESCONOCIDO, which
        // keeps the gate shut.
        throw e
    } catch (e: Exception) {
        DiagnosticoTunel(EstadoTunel.DESCONOCIDO, "el diagnóstico lanzó ${e.javaClass.simpleName}")
    }

    // En modo X-39, solo el túnel con ruta abre la puerta; si no, se devuelve la caída y se anota
    // el diagnóstico en el registro.
    private fun puertaTunel(c: ConfigNodo): EstadoNodo.Caido? {
        // Other modes never pass through this gate.
        if (c.tunel != ModoTunel.X39) return null
        val tunel = diagnosticar()
        if (tunel.estado == EstadoTunel.CON_RUTA) return null
        registrar(
            "X-39: túnel apagado, no se abre socket; diagnóstico del túnel: " +
                "${tunel.estado} (${tunel.detalle.sinDirecciones(c)})",
        )
        return EstadoNodo.Caido(0, NodoX39.mensajeFallo(tunel.estado), 0)
    }
    // Epoch seconds of the first failure in the current outage, or 0 while healthy; it is only
    // reset when a check comes back Sano or a new config is adopted.
    private var caidoDesde = 0L
    private fun conCaida(e: EstadoNodo.Caido): EstadoNodo.Caido {
        val ahora = System.currentTimeMillis() / 1000
        // For example, a first failure at second 1000 sets the start, and a second one at 1030
        // reports segundosCaido 30.
        if (caidoDesde == 0L) caidoDesde = ahora
        return e.copy(segundosCaido = ahora - caidoDesde)
    }

    private var vigilancia: Job? = null
    private var dejarDeEscuchar: (() -> Unit)? = null

    // Every call tears down the previous loop and listener, so calling it twice never leaves two
    // loops running.
    override fun vigilar(activo: Boolean) {
        vigilancia?.cancel()
        vigilancia = null
        dejarDeEscuchar?.let { dejar ->
            dejarDeEscuchar = null
            // An exception while unsubscribing is swallowed so that turning the watch off cannot
            // fail.
            try {
                dejar()
            } catch (e: Exception) {
            }
        }
        if (!activo) return

        // Drops signals left over from the previous watch so the new loop does not wake
        // immediately.
        vaciarDespertador()
        // LAZY lets the listener be registered before the loop starts; even if registration fails,
        // the loop is started further down.
        vigilancia = ambito.launch(io, start = CoroutineStart.LAZY) {
            var intentos = 0
            while (isActive) {
                val clave = generacion.get()
                val estado = comprobar()
                // Sano → espera fija; caído → espera creciente.
                val espera =
                    if (estado.sano) {
                        // A healthy result resets the backoff, so the next outage starts again at
                        // 2 s.
                        intentos = 0
                        ESPERA_SANO_MS
                    }
                    else esperaMs(intentos++)
                // Se publica cuánto falta para el próximo intento.
                if (estado is EstadoNodo.Caido)
                    // Overwrites the published Caido with its wait in whole seconds (19200 ms
                    // shows as 19), unless the config changed since the check began.
                    cerrojo.withLock {
                        if (clave == generacion.get()) _estado.value = estado.copy(esperaSegundos = espera / 1000)
                    }
                // Loops only on wake-ups; when the full wait runs out, the outer loop checks
                // again.
                while (esperarODespertar(espera)) {
                    // The short pause lets a burst of signals settle, and the drain below discards
                    // those that arrived during it.
                    esperar(reboteMs)
                    vaciarDespertador()
                    // This only holds in X-39 mode with a healthy node and a routed tunnel; in
                    // every other mode each signal leads to a fresh check.
                    if (senalSinEfecto()) {
                        // Un aviso sin efecto no adelanta nada: se vuelve a la misma espera.
                        registrar(
                            "cambio de red sin efecto: el túnel sigue con ruta y el nodo sano",
                        )
                    } else {
                        // Un cambio de red real libera la espera: se comprueba ya, con los intentos
                        // a cero.
                        registrar("cambio de red: se comprueba el nodo ahora")
                        intentos = 0
                        break
                    }
                }
            }
        }
        // Sin señal de red la vigilancia sigue sola, con la espera creciente.
        dejarDeEscuchar =
            try {
                // Each signal only queues a wake-up and never sets the state itself.
                senalRed.escuchar { despertador.trySend(Unit) }
            } catch (e: Exception) {
                registrar(
                    "sin señal de red (${e.javaClass.simpleName}): " +
                        "la vigilancia sigue con la espera creciente",
                )
                null
            }
        // Starts the loop created lazily above.
        vigilancia?.start()
    }

    private fun vaciarDespertador() {
        while (despertador.tryReceive().isSuccess) Unit
    }

    /** Espera `ms` o hasta un aviso de red; devuelve true si despertó un aviso. */
    private suspend fun esperarODespertar(ms: Long): Boolean = coroutineScope {
        // Receiving consumes the pending wake-up.
        val conAviso = async { despertador.receive(); true }
        val porPlazo = async { esperar(ms); false }
        try {
            select {
                conAviso.onAwait { it }
                porPlazo.onAwait { it }
            }
        } finally {
            // Cancelling the loser lets coroutineScope return at once instead of waiting for the
            // leftover timer or receive.
            conAviso.cancel()
            porPlazo.cancel()
        }
    }

    /** Un aviso no cambia nada si el nodo está sano y el túnel X-39 sigue con ruta. */
    private fun senalSinEfecto() =
        _estado.value.sano && activa?.tunel == ModoTunel.X39
            && diagnosticar().estado == EstadoTunel.CON_RUTA

}
