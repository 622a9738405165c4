package io.livekit.android.sample

import android.app.AlertDialog
import android.util.Base64
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.x39.bolsillo.Identidad
import org.x39.bolsillo.Mensajeria
import pruebas.Servidores
import pruebas.cadena
import pruebas.escribir
import pruebas.esperarQue
import pruebas.pulsar
import pruebas.raiz
import pruebas.textos
import pruebas.vista

@RunWith(RobolectricTestRunner::class)
class PantallaTest {
    private val control = Robolectric.buildActivity(X39CallActivity::class.java).setup()
    private val pantalla = control.get()

    @After
    fun cerrar() {
        control.pause().stop().destroy()
    }

    private fun clave(n: Int) = Random.nextBytes(n)

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    private fun identidad(mlkem: ByteArray = clave(1568), dsa: ByteArray = clave(1952)) = "X39ID1:" + b64(mlkem + dsa)

    private fun guardar(nombre: String, id: String) {
        pantalla.raiz.escribir(cadena(R.string.x39_identidad_nombre_hint), nombre)
        pantalla.raiz.escribir(cadena(R.string.x39_identidad_pega_hint), id)
        pantalla.raiz.pulsar(cadena(R.string.x39_guardar_contacto))
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun dosContactosGuardadosSeListan() {
        guardar("Ana", identidad())
        assertTrue(cadena(R.string.x39_huellas_la_de, "Ana") in pantalla.raiz.textos())
        pantalla.raiz.pulsar(cadena(R.string.x39_ahora_no))
        guardar("Beto", b64(clave(1568)))
        assertEquals(cadena(R.string.x39_contacto_guardado), toast())
        assertTrue(pantalla.raiz.textos().containsAll(listOf("Ana", "Beto")))
    }

    @Test
    fun vacioNoIdentidadYPropiaSeAvisan() {
        guardar("Ana", "")
        assertEquals(cadena(R.string.x39_nombre_e_identidad), toast())
        guardar("Ana", "esto no es una identidad")
        assertEquals(cadena(R.string.x39_identidad_no_valida), toast())
        guardar("Ana", "X39ID1:corta")
        assertEquals(cadena(R.string.x39_identidad_no_valida), toast())
        val propia = Identidad.de(pantalla)
        guardar("Yo", b64(propia.mlkem))
        assertEquals(cadena(R.string.x39_identidad_propia), toast())
        guardar("Yo", identidad(propia.mlkem, propia.dsa))
        assertEquals(cadena(R.string.x39_identidad_propia), toast())
        assertEquals(0, X39App.agenda.contactos().size)
    }

    @Test
    fun laIdentidadEnTextoSeLeeEnSuOrden() {
        val mlkem = clave(1568)
        val dsa = clave(1952)
        guardar("Ana", identidad(mlkem, dsa))
        // La huella que se muestra es la que Ana ve como suya: sus claves en el mismo orden.
        assertTrue(Mensajeria.huella(mlkem, dsa) in pantalla.raiz.textos())
        assertArrayEquals(mlkem, X39App.agenda.contactos().single().mlkem)
    }

    @Test
    fun coincidenMarcaVerificado() {
        guardar("Ana", identidad())
        pantalla.raiz.pulsar(cadena(R.string.x39_huellas_coinciden))
        assertEquals(cadena(R.string.x39_huellas_verificado, "Ana"), toast())
        assertTrue(cadena(R.string.x39_contacto_verificado) in pantalla.raiz.textos())
        assertTrue(X39App.agenda.contactos().single().verificado)
    }

    @Test
    fun ahoraNoAvisaSoloSinVerificar() {
        guardar("Ana", identidad())
        pantalla.raiz.pulsar(cadena(R.string.x39_huellas_coinciden))
        pantalla.raiz.pulsar("Ana")
        val antes = ShadowToast.shownToastCount()
        pantalla.raiz.pulsar(cadena(R.string.x39_ahora_no))
        assertEquals(antes, ShadowToast.shownToastCount())
        guardar("Beto", identidad())
        val despues = ShadowToast.shownToastCount()
        pantalla.raiz.pulsar(cadena(R.string.x39_ahora_no))
        assertEquals(despues + 1, ShadowToast.shownToastCount())
        assertEquals(cadena(R.string.x39_contacto_guardado_sin_verificar), toast())
        assertTrue(cadena(R.string.x39_contacto_sin_verificar) in pantalla.raiz.textos())
    }

    @Test
    fun aplicarIdentidadAbreSusHuellas() {
        guardar("Beto", b64(clave(1568)))
        pantalla.raiz.pulsar("Beto")
        pantalla.raiz.pulsar(cadena(R.string.x39_cifrar_guardar))
        assertEquals(cadena(R.string.x39_cifrar_pega), toast())
        val mlkem = clave(1568)
        val dsa = clave(1952)
        pantalla.raiz.escribir(cadena(R.string.x39_cifrar_hint), identidad(mlkem, dsa))
        pantalla.raiz.pulsar(cadena(R.string.x39_cifrar_guardar))
        assertTrue(Mensajeria.huella(mlkem, dsa) in pantalla.raiz.textos())
        val beto = X39App.agenda.contactos().single()
        assertArrayEquals(dsa, beto.dsa)
        assertEquals(false, beto.verificado)
    }

    @Test
    fun laMismaClaveEsUnContactoYSigueTrasReiniciar() {
        val k = b64(clave(1568))
        guardar("Beto", k)
        guardar("Roberto", k)
        assertEquals(listOf("Roberto"), X39App.agenda.contactos().map { it.nombre })
        RuntimeEnvironment.getApplication().onCreate()
        val otra = Robolectric.buildActivity(X39CallActivity::class.java).setup().get()
        assertTrue("Roberto" in otra.raiz.textos())
    }

    @Test
    fun billeteraYFilasDeAjustesSeMuestran() {
        pantalla.raiz.pulsar(cadena(R.string.x39_nav_billetera))
        assertTrue(cadena(R.string.x39_billetera_titulo) in pantalla.raiz.textos())
        pantalla.raiz.pulsar(cadena(R.string.x39_nav_ajustes))
        val textos = pantalla.raiz.textos()
        assertTrue(cadena(R.string.x39_ajustes_nodo_bitcoin) in textos)
        assertTrue(cadena(R.string.x39_seguridad_nodo_ninguno) in textos)
    }

    @Test
    fun laFotoPropiaLlegaAlBuzonDelVerificado() {
        val servidor = Servidores.mensajes
        pantalla.raiz.pulsar(cadena(R.string.x39_nav_ajustes))
        pantalla.raiz.pulsar(cadena(R.string.x39_ajustes_servidor_senal))
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        dialogo.window!!.decorView.escribir(cadena(R.string.x39_editor_senal_hint), servidor.direccion)
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperarQue { servidor.direccion in pantalla.raiz.textos() }
        val foto = clave(3000)
        File(pantalla.filesDir, "boveda").apply { mkdirs() }.resolve("foto_mia").writeBytes(foto)
        pantalla.raiz.pulsar(cadena(R.string.x39_nav_contactos))
        guardar("Ana", identidad())
        pantalla.raiz.pulsar(cadena(R.string.x39_huellas_coinciden))
        val bh = X39App.agenda.contactos().single().bh
        esperarQue { servidor.recibido(bh).isNotEmpty() }
        assertArrayEquals(foto, servidor.recibido(bh).single())
    }
}
