/*
 * Drives the card-payment screen the way the server does. A pushed "intentarpago" opens
 * PagoRenteTor, which starts the payment app for a result, and "statuspago" pushes ask for its
 * state. The tests answer the started activity with approved, declined or missing data. They then
 * check the text shown, the push answers and the payments recorded in the Servidor's data, and
 * Anfitrion.limpiar runs after each test.
 */
package com.syredor.eos.extras

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.Button
import android.widget.TextView
import com.syredor.eos.Anfitrion
import com.syredor.eos.R
import com.syredor.eos.__nucleo.Carta
import com.syredor.eos.__nucleo.CartaRespuesta
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture

/** Job 15: a card payment on this terminal through the payment app. */
@RunWith(RobolectricTestRunner::class)
class PagoRenteTorTest {
    @After fun fin() = Anfitrion.limpiar()

    /**
     * Sends the card to terminal 1, this device, and returns its reply; the `!!` fails the test if
     * no reply comes back because the terminal is not connected.
     */
    private fun empujar(m: String, c: String = "") = Anfitrion.zirel!!.Empujar(1, Carta(m, c))!!

    /** The server pushes "intentarpago"; the host opens the screen the service asks for. */
    private fun intentar(id_cp: String): PagoRenteTor {
        val info = """{"UserToken":"tok-u","DeviceToken":"tok-d","id_c":"C1","id_cp":"$id_cp","id_crt":"K2","id_tip_pag":4,
            "id_trm_ordenante":2,"id_usu_ordenante":1,"venta":100.0,"propina":10.0}"""
        // The push blocks until the terminal answers, so it runs on another thread while this one
        // opens the screen; get then waits for that answer.
        val respuesta = CompletableFuture.supplyAsync { empujar("intentarpago", info) }
        val pago = Anfitrion.abrir(PagoRenteTor::class.java)
        assertEquals(CartaRespuesta(true, "Intento Ejecutado Correctamente"), respuesta.get())
        return pago
    }

    private fun responder(pago: PagoRenteTor, datos: Intent?) {
        val lanzado = shadowOf(pago).nextStartedActivityForResult.intent
        // With no data the result is delivered as RESULT_CANCELED, otherwise as RESULT_OK.
        shadowOf(pago).receiveResult(lanzado, if (datos == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, datos)
        Anfitrion.idle()
    }

    private fun texto(pago: PagoRenteTor) = pago.findViewById<TextView>(R.id.txt)

    @Test
    fun pagoAprobadoSeRegistraYNoSeRepite() {
        val zirel = Anfitrion.zirel()
        Anfitrion.enLinea()

        val pago = intentar("P77")
        val lanzado = shadowOf(pago).peekNextStartedActivityForResult().intent
        assertEquals("com.rentetor.payments.START", lanzado.action)
        // The amount is venta plus propina, 100 + 10 = 110.00, and the identifier is the id_cp the
        // server pushed.
        assertEquals(listOf("venta", "110.00", "P77", "tok-u", "tok-d"),
            listOf("transaction", "amount", "identifier", "usertoken", "devicetoken").map { lanzado.getStringExtra(it) })
        assertEquals(CartaRespuesta(true, "esperando"), empujar("statuspago"))
        // A second attempt is refused while the first one is still waiting.
        assertEquals(CartaRespuesta(false, "Se esta procesando un pago actualmente"), empujar("intentarpago", "{}"))

        responder(pago, Intent().putExtra("result", "aprobada").putExtra("amount", "110.00").putExtra("creditcard", "**** 4242"))
        assertEquals("Aprobada", texto(pago).text)
        assertEquals(CartaRespuesta(true, "Aprobada"), empujar("statuspago"))
        val registrado = zirel.datos.pagos.single()
        assertEquals(listOf("P77", "C1", "**** 4242"), listOf(registrado.id_cp, registrado.id_c, registrado.detalle))
        // Only the sale part, 100, is recorded as venta; the 10 tip is not added to it.
        assertEquals(100.0, registrado.venta, 0.0)

        val otra = intentar("P77")
        // P77 is already among the recorded payments, so the second screen reports it as used.
        assertEquals("Ya utilizado", texto(otra).text)
        otra.findViewById<Button>(R.id.btn_terminar).performClick()
        assertTrue(otra.isFinishing)
    }

    @Test
    fun laPantallaRehechaMientrasEsperaRecibeElResultado() {
        val zirel = Anfitrion.zirel()
        Anfitrion.enLinea()

        val pago = intentar("P80")
        // The launch's request code is kept so the result can be delivered to the recreated
        // screen, which did not start the app itself.
        val solicitud = shadowOf(pago).nextStartedActivityForResult.requestCode
        val rehecha = Anfitrion.rehacer(pago)
        // The terminal is not started again: the latest screen asked for is still this one
        assertEquals(null, shadowOf(rehecha).nextStartedActivityForResult.intent.action)
        assertEquals(CartaRespuesta(true, "esperando"), empujar("statuspago"))
        shadowOf(rehecha).callOnActivityResult(solicitud, Activity.RESULT_OK, Intent().putExtra("result", "aprobada").putExtra("amount", "110.00"))
        Anfitrion.idle()
        assertEquals(CartaRespuesta(true, "Aprobada"), empujar("statuspago"))
        assertEquals("P80", zirel.datos.pagos.single().id_cp)
    }

    @Test
    fun pagoDeclinadoOSinRespuesta() {
        val zirel = Anfitrion.zirel()
        Anfitrion.enLinea()

        val declinado = intentar("P78")
        responder(declinado, Intent().putExtra("result", "rechazada").putExtra("statusinfo", "Fondos insuficientes"))
        assertEquals("Fondos insuficientes", texto(declinado).text)
        // A decline shows the app's statusinfo in red and adds nothing to the payments.
        assertEquals(Color.parseColor("#CC0000"), texto(declinado).currentTextColor)
        assertEquals(CartaRespuesta(false, "Fondos insuficientes"), empujar("statuspago"))
        assertTrue(zirel.datos.pagos.isEmpty())

        responder(intentar("P79"), null)
        assertEquals(CartaRespuesta(false, "Sin respuesta de Rentetor"), empujar("statuspago"))
    }
}
