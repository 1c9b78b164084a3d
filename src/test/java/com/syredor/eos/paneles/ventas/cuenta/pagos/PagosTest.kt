/*
 * Runs the payment screen of table M1's account, whose ticket totals 172.5, through each way to
 * pay. These are cash in pesos or dollars, a manual card entry, a card through this device's own
 * pin pad, and the QR and unknown types. pagos logs in, opens the table and its close-account
 * action, and keeps the table screen in mesa; elegir taps a payment type and takes the screen it
 * opens. Each payment returns to Pagos through Anfitrion.devolver, after which the pending amount,
 * the rows and the server's records are checked.
 */
package com.syredor.eos.paneles.ventas.cuenta.pagos

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.syredor.eos.Anfitrion
import com.syredor.eos.R
import com.syredor.eos.SegundoPlano
import com.syredor.eos.extras.PagoRenteTor
import com.syredor.eos.controles.MensajeForte
import com.syredor.eos.paneles.ventas.VentasTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 11 (pay and close), 12 (cash) and 13 (card, manual path and the app-code branches). */
@RunWith(RobolectricTestRunner::class)
class PagosTest {
    @After fun fin() = Anfitrion.limpiar()

    /**
     * Set by pagos and read after the account closes, to see the table screen finish.
     */
    private lateinit var mesa: Activity

    /** Logs in, opens table M1 and its "cerrar cuenta". */
    private fun pagos(): Pagos {
        // A test may start and alter the server before this runs, as
        // sinCorteAbiertoNoHayTiposDePago does, so a server that is already running is kept.
        if (Anfitrion.zirel == null) Anfitrion.zirel()
        mesa = VentasTest.abrirMesa(Anfitrion.sesion(), "M1")
        Anfitrion.idle()
        mesa.findViewById<Button>(R.id.btn_cerrar_cuenta).performClick()
        return Anfitrion.abrir(Pagos::class.java)
    }

    private fun <T : Activity> elegir(pagos: Pagos, tipo: String, cls: Class<T>): T {
        Anfitrion.tocar(pagos.findViewById(R.id.lv_tipospagos), tipo)
        return Anfitrion.abrir(cls)
    }

    private fun campo(a: Activity, id: Int) = a.findViewById<TextInputLayout>(id).editText!!

    private fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun pagoEnDolaresConCambioYCierre() {
        val pagos = pagos()
        assertEquals("172.5", texto(pagos, R.id.txtv_pendiente))
        val fisico = elegir(pagos, "Dólares", Fisico::class.java)
        assertEquals("1 USD = 17.5 MXN", texto(fisico, R.id.txt_tipo_de_cambio))
        // 172.5 / 17.5 = 9.857, shown rounded as 9.86 USD.
        assertEquals("9.86 USD", texto(fisico, R.id.txt_pendiente))
        fisico.findViewById<Button>(R.id.btn_exacto).performClick()
        assertEquals("9.86", campo(fisico, R.id.campo_recibido).text.toString())
        campo(fisico, R.id.campo_recibido).setText("10")
        // 10 USD is 175 MXN at 17.5; the server records 172.5 as the sale and the other 2.5 as
        // change, which is shown when the account closes.
        fisico.findViewById<Button>(R.id.btn_aceptar).performClick()
        assertTrue(fisico.isFinishing)
        Anfitrion.devolver(fisico, pagos)
        assertEquals("0.0", texto(pagos, R.id.txtv_pendiente))
        assertEquals("172.5", texto(pagos, R.id.txtv_abonoventa))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(pagos.findViewById<View>(R.id.panel_inferior)).state)

        pagos.findViewById<Button>(R.id.btn_cerrarcuenta).performClick()
        assertTrue(pagos.isFinishing)
        assertEquals("Cambio: 2.5", texto(Anfitrion.abrir(MensajeForte::class.java), R.id.txt))
        assertFalse(Anfitrion.zirel!!.datos.cuentas.first { it.id_c == "C1" }.abierta)
        // The pile reloads without the account; empty, it closes the table
        Anfitrion.devolver(pagos, mesa)
        assertTrue(mesa.isFinishing)
    }

    @Test
    fun pagoConTarjetaManualConPropinaYReferencia() {
        val pagos = pagos()
        val logico = elegir(pagos, "Tarjeta (manual)", Logico::class.java)
        assertEquals(View.GONE, logico.findViewById<LinearLayout>(R.id.ll_tipo_de_cambio).visibility)
        assertEquals("172.5", texto(logico, R.id.txt_pendiente))
        assertEquals(View.VISIBLE, logico.findViewById<Button>(R.id.btn_aceptar).visibility)
        // A tip typed before any amount received gives no percentage
        campo(logico, R.id.campo_propina_monto).requestFocus()
        campo(logico, R.id.campo_propina_monto).setText("5")
        // With no amount received yet there is nothing to take a percentage of, so the field stays
        // empty.
        assertEquals("", campo(logico, R.id.campo_propina_porcentaje).text.toString())
        logico.findViewById<Button>(R.id.btn_exacto).performClick()
        // A percentage gives the tip; a tip typed by the user gives the percentage
        campo(logico, R.id.campo_propina_porcentaje).setText("10")
        // 10% of the 172.5 received is 17.25, and the total is 172.5 + 17.25 = 189.75.
        assertEquals("17.25", campo(logico, R.id.campo_propina_monto).text.toString())
        assertEquals("189.75", texto(logico, R.id.txt_total))
        campo(logico, R.id.campo_propina_monto).requestFocus()
        campo(logico, R.id.campo_propina_monto).setText("20.4")
        // 20.4 / 172.5 = 11.826%, so only the leading digits are checked.
        assertTrue(campo(logico, R.id.campo_propina_porcentaje).text.startsWith("11.82"))
        logico.findViewById<Button>(R.id.btn_redondear).performClick()
        // Rounding leaves a whole tip of 20, for a total of 172.5 + 20 = 192.5.
        assertEquals("20", campo(logico, R.id.campo_propina_monto).text.toString())
        assertEquals("192.5", texto(logico, R.id.txt_total))
        campo(logico, R.id.campo_referencia).setText("4321")
        logico.findViewById<Button>(R.id.btn_aceptar).performClick()
        Anfitrion.devolver(logico, pagos)
        assertEquals("0.0", texto(pagos, R.id.txtv_pendiente))
        Anfitrion.idle()
        // The payment row shows its type, the tip and the reference, then the 172.5 paid without
        // the tip.
        assertEquals(listOf("Tarjeta (manual)", "Propina:  20.0", "Referencia:  4321", "172.5"), Anfitrion.textos(pagos.findViewById<RecyclerView>(R.id.rv_pagos)))
    }

    @Test
    fun pagoConTerminalDeLaApp() {
        val pagos = pagos()
        // The background service must report that it is online before the pin-pad push; otherwise
        // the server answers that the terminal is not connected.
        Anfitrion.esperar { SegundoPlano.instancia?.let { Anfitrion.aviso(it) } == "En linea" }
        val logico = elegir(pagos, "Tarjeta (terminal)", Logico::class.java)
        logico.findViewById<Button>(R.id.btn_exacto).performClick()
        campo(logico, R.id.campo_propina_porcentaje).setText("10")
        // The only pin pad listed is Caja 1, this device; tapping it shows the waiting dialog
        // while the server pushes the payment here.
        logico.findViewById<LinearLayout>(R.id.ll_pinpads).getChildAt(0).performClick()
        assertTrue(Anfitrion.textos(ShadowDialog.getLatestDialog().window!!.decorView).contains("Esperando a Caja 1"))

        // This terminal is its own pin pad: the server pushes the payment to it, the payment app approves it
        val pago = Anfitrion.abrir(PagoRenteTor::class.java)
        val lanzado = shadowOf(pago).nextStartedActivityForResult.intent
        // The app is asked for the sale plus the tip, 172.5 + 17.25 = 189.75.
        assertEquals("189.75", lanzado.getStringExtra("amount"))
        shadowOf(pago).receiveResult(lanzado, Activity.RESULT_OK, Intent().putExtra("result", "aprobada").putExtra("amount", "189.75"))
        Anfitrion.esperar(15000) { logico.isFinishing }
        Anfitrion.esperar { ShadowToast.getTextOfLatestToast() == "Aprobada" }
        Anfitrion.devolver(logico, pagos)
        assertEquals("0.0", texto(pagos, R.id.txtv_pendiente))
    }

    @Test
    fun pagoAnuladoYCierreConPendiente() {
        val pagos = pagos()
        val fisico = elegir(pagos, "Efectivo", Fisico::class.java)
        assertEquals(View.GONE, fisico.findViewById<LinearLayout>(R.id.ll_tipo_de_cambio).visibility)
        campo(fisico, R.id.campo_recibido).setText("100")
        fisico.findViewById<Button>(R.id.btn_aceptar).performClick()
        Anfitrion.devolver(fisico, pagos)
        // 172.5 − 100 = 72.5 is left to pay.
        assertEquals("72.5", texto(pagos, R.id.txtv_pendiente))

        pagos.findViewById<Button>(R.id.btn_cerrarcuenta).performClick()
        Anfitrion.idle()
        // The server refuses to close an account with anything pending, its message is shown, and
        // the screen stays open.
        assertEquals("Falta por pagar 72.5", ShadowToast.getTextOfLatestToast())
        assertFalse(pagos.isFinishing)

        Anfitrion.idle()
        pagos.findViewById<RecyclerView>(R.id.rv_pagos).findViewById<ImageView>(R.id.ico1).performClick()
        Anfitrion.si()
        assertEquals("172.5", texto(pagos, R.id.txtv_pendiente))
        // The cancelled payment stays in the list with status "C", so it no longer counts and
        // 172.5 is pending again.
        assertEquals("C", Anfitrion.zirel!!.datos.pagos.single().status)

        // Paid, but the list can no longer be loaded: the error is reported
        val otro = elegir(pagos, "Efectivo", Fisico::class.java)
        campo(otro, R.id.campo_recibido).setText("100")
        otro.findViewById<Button>(R.id.btn_aceptar).performClick()
        Anfitrion.zirel!!.detener()
        Anfitrion.devolver(otro, pagos)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"))
    }

    @Test
    fun sinCorteAbiertoNoHayTiposDePago() {
        val zirel = Anfitrion.zirel()
        // Marking the open cut closed before the screen loads leaves the server with no open cut.
        zirel.datos.cortes.first { it.status == "A" }.status = "C"
        val sinCorte = pagos()
        assertEquals(View.VISIBLE, sinCorte.findViewById<View>(R.id.alerta_sin_corte).visibility)
        assertEquals(View.INVISIBLE, sinCorte.findViewById<View>(R.id.lv_tipospagos).visibility)
    }

    @Test
    fun tiposSegunSuClaseYSuApp() {
        val pagos = pagos()
        // A pin-pad app lists its terminals; the QR app shows its three buttons
        val tarjeta = elegir(pagos, "Tarjeta (terminal)", Logico::class.java)
        // A type that goes through a pin pad takes no reference.
        assertEquals(View.GONE, tarjeta.findViewById<View>(R.id.campo_referencia).visibility)
        // Only terminals registered for this type's app are listed, here Caja 1.
        assertEquals(listOf("Caja 1"), Anfitrion.textos(tarjeta.findViewById<LinearLayout>(R.id.ll_pinpads)))
        val qr = elegir(pagos, "Pago con QR", Logico::class.java)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.btn_mp_qrfijo, R.id.btn_mp_qrdinamico, R.id.btn_mp_leerqr).map { qr.findViewById<View>(it).visibility })
        // A type that is neither "F" nor "L" opens nothing
        Anfitrion.tocar(pagos.findViewById(R.id.lv_tipospagos), "Vale de despensa")
        Anfitrion.idle()
        assertEquals("Sin Tipo Especificado", ShadowToast.getTextOfLatestToast())
    }
}
