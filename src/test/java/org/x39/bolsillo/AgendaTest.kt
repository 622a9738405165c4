package org.x39.bolsillo

import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AgendaTest {
    @get:Rule
    val carpeta = TemporaryFolder()

    private val agenda by lazy { Agenda(File(carpeta.root, "agenda.json")) }

    @Test
    fun otrasClavesPidenVolverAVerificar() {
        val mlkem = Random.nextBytes(1568)
        val dsa = Random.nextBytes(1952)
        val bh = agenda.guardar("Ana", mlkem, dsa)
        agenda.marcarVerificado(bh, true)
        assertEquals(bh, agenda.guardar("Ana", mlkem, dsa))
        assertTrue(agenda.contacto(bh)!!.verificado)
        assertEquals(bh, agenda.guardar("Ana", mlkem, Random.nextBytes(1952)))
        assertFalse(agenda.contacto(bh)!!.verificado)
    }

    @Test
    fun loQueNoEsUnaClaveNoSeGuarda() {
        assertThrows(IllegalArgumentException::class.java) { agenda.guardar("Ana", Random.nextBytes(15)) }
        assertThrows(IllegalArgumentException::class.java) {
            agenda.guardar("Ana", Random.nextBytes(1568), Random.nextBytes(100))
        }
        assertEquals(0, agenda.contactos().size)
    }
}
