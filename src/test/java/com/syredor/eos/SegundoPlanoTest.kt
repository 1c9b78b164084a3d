/*
 * Exercises SegundoPlano against the in-process server, which pushes commands to device 1 through
 * Empujar and gets a CartaRespuesta back. The tests follow the service's notification text as its
 * state: "En linea" when connected, an alert while restarting, and "Sin conexión: " once the
 * server is gone. They cover starting at boot, each pushed command, reconnecting, and shutdown
 * releasing the wake lock.
 */
package com.syredor.eos

import android.content.Intent
import com.syredor.eos.__nucleo.Carta
import com.syredor.eos.__nucleo.CartaRespuesta
import com.syredor.eos.configurador.Conectar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import zirel.Servidor

/** Job 14: the background service and the commands the server pushes. */
@RunWith(RobolectricTestRunner::class)
class SegundoPlanoTest {
    @After fun fin() = Anfitrion.limpiar()

    @Test
    fun arrancaAlEncenderYAtiendeLosComandos() {
        val zirel = Anfitrion.zirel()
        Anfitrion.registrado()
        // The boot broadcast only asks for the service; Anfitrion.servicio then creates and starts
        // it as Android would.
        Anfitrion.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Anfitrion.idle()
        val servicio = Anfitrion.servicio() as SegundoPlano
        Anfitrion.esperar { Anfitrion.aviso(servicio) == "En linea" }

        // despierta opens PruebaDespertar showing the pushed body, and the reply confirms that the
        // intent was sent.
        assertEquals(CartaRespuesta(true, "Intento recibido correctamente"), zirel.Empujar(1, Carta("despierta", "Hola desde Zirel")))
        val despierta = Anfitrion.abrir(PruebaDespertar::class.java)
        assertTrue(Anfitrion.textos(despierta.window.decorView).contains("Hola desde Zirel"))
        assertEquals(CartaRespuesta(true, ""), zirel.Empujar(1, Carta("bloqueo", "")))
        // A command the service does not handle is answered with ok false and this message.
        assertEquals(CartaRespuesta(false, "Método para segundo plano no programado"), zirel.Empujar(1, Carta("apagar", "")))
    }

    @Test
    fun reiniciarYPerderElServidorReconectan() {
        val zirel = Anfitrion.zirel()
        val servicio = Anfitrion.enLinea()

        // reiniciar sends the app back to Conectar and shows the alert before the service
        // reconnects; 15 s leaves room for its retry delay.
        assertEquals(CartaRespuesta(true, ""), zirel.Empujar(1, Carta("reiniciar", "")))
        Anfitrion.abrir(Conectar::class.java)
        Anfitrion.esperar { Anfitrion.aviso(servicio) == "Alerta: Reiniciando...." }
        Anfitrion.esperar(15000) { Anfitrion.aviso(servicio) == "En linea" }

        zirel.detener()
        Anfitrion.esperar { Anfitrion.aviso(servicio).startsWith("Sin conexión: ") }
        // A new server with the same data, so the device's saved key still matches.
        Anfitrion.zirel = Servidor(zirel.datos).iniciar()
        Anfitrion.esperar(15000) { Anfitrion.aviso(servicio) == "En linea" }

        // Lost again the same way: shown at once, not only at the next attempt 5 s later
        Anfitrion.zirel!!.detener()
        Anfitrion.esperar(3000) { Anfitrion.aviso(servicio).startsWith("Sin conexión: ") }
    }

    @Test
    fun apagadoTerminaSuCicloYSueltaElBloqueo() {
        Anfitrion.zirel()
        val servicio = Anfitrion.enLinea()
        // The service holds this wake lock while online; after the stop and onDestroy, its loop
        // must end and release the lock.
        val bloqueo = ShadowPowerManager.getLatestWakeLock()
        assertTrue(bloqueo.isHeld)
        SegundoPlano.apagar(Anfitrion.app)
        // Android destroys the service it is asked to stop
        assertEquals(SegundoPlano::class.java.name, shadowOf(Anfitrion.app).nextStoppedService.component!!.className)
        servicio.onDestroy()
        Anfitrion.zirel!!.detener()
        // The lock may be released some seconds later, once the loop notices that it has to end.
        Anfitrion.esperar(15000) { !bloqueo.isHeld }
    }
}
