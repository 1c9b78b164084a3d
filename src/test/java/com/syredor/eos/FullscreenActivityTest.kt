/*
 * Drives the test screen against the in-process server. Tapping the content toggles its control
 * bar, and the test button sends a request whose reply or error is logged under the tag EOS. The
 * second test holds a socket that accepts the connection but never answers, to show that the click
 * returns before the exchange ends.
 */
package com.syredor.eos

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture

/** Job 18: the test screen. */
@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {
    @After fun fin() = Anfitrion.limpiar()

    @Test
    fun ocultaYMuestraLosControlesYEnviaLaPrueba() {
        Anfitrion.zirel()
        val pantalla = Robolectric.buildActivity(FullscreenActivity::class.java,
            Intent(Anfitrion.app, FullscreenActivity::class.java).putExtra("servidor", "127.0.0.1")).setup().get()
        val controles = pantalla.findViewById<View>(R.id.fullscreen_content_controls)
        // Advances the looper's clock by ms, so delayed hide and show runnables run without
        // waiting in real time.
        val avanzar = { ms: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
        avanzar(500)
        // Once the start delay passes, the controls are hidden; each tap on the content then flips
        // their visibility.
        assertEquals(View.GONE, controles.visibility)
        pantalla.findViewById<View>(R.id.fullscreen_content).performClick()
        avanzar(500)
        assertEquals(View.VISIBLE, controles.visibility)
        pantalla.findViewById<View>(R.id.fullscreen_content).performClick()
        avanzar(500)
        assertEquals(View.GONE, controles.visibility)

        pantalla.findViewById<Button>(R.id.btn_test).performClick()
        // The reply is logged as "Ress: " followed by the menu JSON, whose first group in the stub
        // data is Bebidas.
        Anfitrion.esperar { ShadowLog.getLogsForTag("EOS").any { it.msg.startsWith("Ress: [{\"nom\":\"Bebidas\"") } }
    }

    @Test
    fun laPruebaNoDetieneLaPantallaSiElServidorNoResponde() {
        // Listens on 6149, the port the screen connects to, but never writes, so the exchange
        // stalls right after the connection is made.
        ServerSocket(6149, 1, InetAddress.getByName("127.0.0.1")).use { mudo ->
            val pantalla = Robolectric.buildActivity(FullscreenActivity::class.java,
                Intent(Anfitrion.app, FullscreenActivity::class.java).putExtra("servidor", "127.0.0.1")).setup().get()
            // accept() runs on another thread because this thread must perform the click; a click
            // that blocked on the reply would hang the test here.
            val conexion = CompletableFuture.supplyAsync { mudo.accept() }
            // The click returns while the server has not even greeted
            pantalla.findViewById<Button>(R.id.btn_test).performClick()
            // Closing the accepted socket breaks the stalled exchange, and the screen must log it
            // as "Error: ".
            conexion.get().close()
        }
        Anfitrion.esperar { ShadowLog.getLogsForTag("EOS").any { it.msg.startsWith("Error: ") } }
    }
}
