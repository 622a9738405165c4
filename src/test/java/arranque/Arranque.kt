package arranque

import android.graphics.Bitmap
import android.graphics.Canvas
import io.livekit.android.sample.Mensajes
import io.livekit.android.sample.X39CallActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import pruebas.raiz
import pruebas.textos
import stubs.ServidorElectrum
import stubs.ServidorMensajes

/**
 * Arranca la app bajo Robolectric: los stand-ins de stubs/ en esta máquina, X39App por el manifiesto
 * y X39CallActivity. Imprime los textos de la pantalla y, donde cargan los gráficos nativos de
 * Robolectric (x86_64), guarda su captura en target/pantalla.png.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        ServidorElectrum.arrancar(arrayOf("regtest", "150"))
        Mensajes.servidor = ServidorMensajes.arrancar().direccion
        val pantalla = Robolectric.buildActivity(X39CallActivity::class.java).setup().get()
        println("\nX39CallActivity muestra:")
        pantalla.raiz.textos().filter { it.isNotBlank() }.forEach { println("  $it") }
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("\nSin captura: los gráficos nativos de Robolectric no cargan en ${System.getProperty("os.arch")}.")
            return
        }
        val v = pantalla.raiz
        val imagen = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(imagen))
        val png = File("target/pantalla.png")
        png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nCaptura: ${png.absolutePath}")
    }
}
