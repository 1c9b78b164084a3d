/*
 * Checks which path launching Main takes, chosen by what CnfPet has saved. With no configuration
 * it opens Inicio1 and starts no service; with a complete one it starts SegundoPlano and opens
 * Conectar.
 */
package com.syredor.eos

import com.syredor.eos.__nucleo.ParamAutenticacion
import com.syredor.eos.configurador.CnfPet
import com.syredor.eos.configurador.Conectar
import com.syredor.eos.configurador.Inicio1
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: Launch. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    @After fun fin() = Anfitrion.limpiar()

    @Test
    fun sinConfiguracionAbreInicio1() {
        Robolectric.buildActivity(Main::class.java).setup()
        assertEquals(Inicio1::class.java, Anfitrion.siguiente()!!.javaClass)
        // No service is asked for before the device has been set up.
        assertNull(shadowOf(Anfitrion.app).nextStartedService)
    }

    @Test
    fun conConfiguracionCompletaEnciendeSegundoPlanoYAbreConectar() {
        // No server runs here: the test checks only what Main asks Android to start, not whether
        // the connection succeeds.
        Anfitrion.guardar(CnfPet(true, "127.0.0.1", ParamAutenticacion("Pos", 1, "llave", "A")))
        Robolectric.buildActivity(Main::class.java).setup()
        assertEquals(SegundoPlano::class.java.name, shadowOf(Anfitrion.app).nextStartedService.component!!.className)
        assertEquals(Conectar::class.java, Anfitrion.siguiente()!!.javaClass)
    }
}
