/*
 * Exercises three shared controls on one MensajeForte screen. The screen shows the text passed in
 * its ARG_MSG extra. A Procesando dialog stays up through a back press until terminar is called. A
 * TecladoNum view can be built and attached, and the screen's accept button then finishes it.
 */
package com.syredor.eos.controles

import android.content.Intent
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.syredor.eos.Anfitrion
import com.syredor.eos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 20: the shared controls. */
@RunWith(RobolectricTestRunner::class)
class ControlesTest {
    @Test
    fun mensajeProcesandoYTeclado() {
        val msg = Robolectric.buildActivity(MensajeForte::class.java,
            Intent(Anfitrion.app, MensajeForte::class.java).putExtra(ARG_MSG, "Cambio: 12.5")).setup().get()
        assertEquals("Cambio: 12.5", msg.findViewById<TextView>(R.id.txt).text)

        val procesando = Procesando(msg, "Esperando a Caja 1")
        procesando.iniciar()
        val dialogo = ShadowDialog.getLatestDialog()
        assertTrue(Anfitrion.textos(dialogo.window!!.decorView).contains("Esperando a Caja 1"))
        // Both the down and the up event are sent so the dialog gets a full back press; it is
        // still showing afterwards, so only terminar closes it.
        dialogo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialogo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        Anfitrion.idle()
        assertTrue(dialogo.isShowing)
        procesando.terminar()
        assertFalse(dialogo.isShowing)

        // Built as a layout inflates it (context and attributes), then placed on screen
        val teclado = TecladoNum(msg, null)
        msg.findViewById<ViewGroup>(android.R.id.content).addView(teclado)
        assertTrue(teclado.isAttachedToWindow)
        msg.findViewById<Button>(R.id.btn_aceptar).performClick()
        assertTrue(msg.isFinishing)
    }
}
