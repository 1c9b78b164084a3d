/*
 * Walks the setup flow from a launch with no configuration. Inicio1 starts a search,
 * BuscandoServidor scans the device's /24, and SeleccionarServidor lists the hosts that accept a
 * connection. Picking one opens SelectorDispositivo with the server's devices; choosing a device
 * and configuring saves the server address and that device's key in CnfPet, starts SegundoPlano
 * and opens Conectar. Failures at the server show as a toast and lead back to Inicio1 with nothing
 * saved.
 */
package com.syredor.eos.configurador

import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.syredor.eos.Anfitrion
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.SegundoPlano
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2 (find servers) and 3 (register this device). */
@RunWith(RobolectricTestRunner::class)
class ConfiguradorTest {
    @After fun fin() = Anfitrion.limpiar()

    private fun servidores(): List<String> {
        val sel = Anfitrion.abrir(SeleccionarServidor::class.java)
        return sel.intent.getStringArrayListExtra("servidores")!!
    }

    /**
     * Each step opens the next screen, and the scan results reach SeleccionarServidor as the
     * servidores extra.
     */
    private fun buscar(): SeleccionarServidor {
        Robolectric.buildActivity(Main::class.java).setup()
        val inicio = Anfitrion.abrir(Inicio1::class.java)
        inicio.findViewById<Button>(R.id.btn_buscar_servidor).performClick()
        Anfitrion.abrir(BuscandoServidor::class.java)
        return Anfitrion.abrir(SeleccionarServidor::class.java)
    }

    @Test
    fun buscaServidoresEnLaRedDelDispositivo() {
        Anfitrion.zirel()
        Anfitrion.wifi("127.0.0.1")
        val sel = buscar()
        assertEquals(listOf("127.0.0.1"), sel.intent.getStringArrayListExtra("servidores"))
        // The list shows the addresses as they were found.
        assertEquals("127.0.0.1", sel.findViewById<ListView>(R.id.configurador_seleccionar_servidor_list).adapter.getItem(0))
        // Volver scans again; Cancel returns
        sel.findViewById<Button>(R.id.btn_volver).performClick()
        // Volver finishes this screen and asks for BuscandoServidor again.
        assertTrue(sel.isFinishing)
        val buscando = Anfitrion.abrir(BuscandoServidor::class.java)
        buscando.findViewById<Button>(R.id.btn_buscar_servidor_cancelar).performClick()
        assertTrue(buscando.isFinishing)
    }

    @Test
    fun sinDireccionWifiNoEncuentraServidores() {
        Anfitrion.zirel()
        // No Wi-Fi address is set here, so the scan returns an empty list, and the list screen
        // still opens.
        assertEquals(emptyList<String>(), buscar().intent.getStringArrayListExtra("servidores"))
    }

    @Test
    fun registraElDispositivoElegido() {
        val zirel = Anfitrion.zirel()
        Anfitrion.wifi("127.0.0.1")
        val sel = buscar()
        shadowOf(sel.findViewById<ListView>(R.id.configurador_seleccionar_servidor_list)).performItemClick(0)
        val disp = Anfitrion.abrir(SelectorDispositivo::class.java)
        // The title is the server's name from the stub data, read once a server has been picked.
        assertEquals("Zirel La Esquina", disp.findViewById<TextView>(R.id.configurador_selector_dispositivo_titulo_lbl).text)
        val lista = disp.findViewById<ListView>(R.id.configurador_selector_dispositivo_list)
        assertEquals(listOf("Caja 1", "Barra", "Terminal meseros"), (0 until lista.count).map { lista.adapter.getItem(it).toString() })

        disp.findViewById<Button>(R.id.configurador_selector_dispositivo_configurar_btn).performClick()
        // Configuring with no row chosen only shows a toast, and the screen stays open.
        assertEquals("Seleccione una terminal", ShadowToast.getTextOfLatestToast())
        assertFalse(disp.isFinishing)

        // Row 1 is Barra, whose id 2 is the one saved below.
        shadowOf(lista).performItemClick(1)
        disp.findViewById<Button>(R.id.configurador_selector_dispositivo_configurar_btn).performClick()
        val cnf = CnfPet.Cargar(Anfitrion.app)
        assertTrue(cnf.completo)
        assertEquals("127.0.0.1", cnf.ipSrv)
        assertEquals(2, cnf.aut!!.id)
        // The saved key is the one the server assigned to that device when it registered, and it
        // is not empty.
        assertEquals(zirel.datos.dispositivos[1].llave, cnf.aut!!.key)
        assertTrue(cnf.aut!!.key.isNotEmpty())
        assertTrue(disp.isFinishing)
        // Setup ends the way a launch with a complete configuration does: it starts the service
        // and opens Conectar.
        assertEquals(SegundoPlano::class.java.name, shadowOf(Anfitrion.app).nextStartedService.component!!.className)
        Anfitrion.abrir(Conectar::class.java)
    }

    @Test
    fun servidorInalcanzableAlRegistrar() {
        Anfitrion.zirel()
        Anfitrion.wifi("127.0.0.1")
        val sel = buscar()
        shadowOf(sel.findViewById<ListView>(R.id.configurador_seleccionar_servidor_list)).performItemClick(0)
        val disp = Anfitrion.abrir(SelectorDispositivo::class.java)
        // The server stops after the device list has loaded, so only the registration fails.
        Anfitrion.zirel!!.detener()
        shadowOf(disp.findViewById<ListView>(R.id.configurador_selector_dispositivo_list)).performItemClick(0)
        disp.findViewById<Button>(R.id.configurador_selector_dispositivo_configurar_btn).performClick()
        Anfitrion.idle()
        // The socket error text reaches the toast, nothing is saved, and the flow returns to
        // Inicio1.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"))
        assertFalse(CnfPet.Cargar(Anfitrion.app).completo)
        Anfitrion.abrir(Inicio1::class.java)

        // Unreachable when the device list opens: reported the same way
        ShadowToast.reset()
        // The server is still down, so this time the device list itself cannot load;
        // SeleccionarServidor is still open, so the same row is tapped again.
        shadowOf(sel.findViewById<ListView>(R.id.configurador_seleccionar_servidor_list)).performItemClick(0)
        Anfitrion.abrir(SelectorDispositivo::class.java)
        Anfitrion.idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"))
        Anfitrion.abrir(Inicio1::class.java)
    }
}
