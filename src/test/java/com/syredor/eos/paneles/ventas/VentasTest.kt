/*
 * Follows the sales panel from the menu through five cases: quick-service accounts of a terminal,
 * tables grouped by section, new accounts on a table, the exclusive hold a table gets while open,
 * and the ticket of an open account. Accounts and table holds live in the Servidor's data. This
 * lets the companion's otraTerminal check, from a second device, what this one holds. abrirMesa is
 * shared with PagosTest, which starts from the same table screen.
 */
package com.syredor.eos.paneles.ventas

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.syredor.eos.Anfitrion
import com.syredor.eos.R
import com.syredor.eos.__nucleo.ParamAutenticacion
import com.syredor.eos.__nucleo.Pet
import com.syredor.eos.paneles.Menu
import com.syredor.eos.paneles.ventas.restaurante.VerMesa
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import zirel.Servidor

/** Jobs 7 (sales panel), 8 (restaurant tables), 9 (account pile) and 10 (ticket). */
@RunWith(RobolectricTestRunner::class)
class VentasTest {
    @After fun fin() = Anfitrion.limpiar()

    private fun pestanas(a: Activity) = Anfitrion.pestanas(a.findViewById(R.id.tab_cuentas))

    private fun seleccionada(a: Activity) = a.findViewById<TabLayout>(R.id.tab_cuentas).let { it.getTabAt(it.selectedTabPosition)!!.text.toString() }

    @Test
    fun servicioRapidoMuestraLasCuentasDeLaTerminal() {
        // Setting pos_mv_suc to 1 switches the panel from tables to this terminal's accounts,
        // those that have no table.
        Anfitrion.zirel = Servidor(Servidor.Cargar("stubs/datos.json").let { it.copy(vars = it.vars.copy(pos_mv_suc = 1)) }).iniciar()
        val menu = Anfitrion.sesion()
        Anfitrion.idle()
        assertEquals(listOf("Mostrador 1"), pestanas(menu))
        assertEquals("C2", menu.findViewById<TextView>(R.id.nom_id_c).text)
        menu.findViewById<Button>(R.id.btn_nuevacuenta).performClick()
        Anfitrion.idle()
        // A quick-service account is named from the server's running count, so the first new one
        // is "Cuenta 1".
        assertEquals(listOf("Mostrador 1", "Cuenta 1"), pestanas(menu))
        assertEquals("Cuenta 1", seleccionada(menu))
    }

    @Test
    fun mesasPorSeccionYNuevaCuentaEnMesaLibre() {
        val zirel = Anfitrion.zirel()
        val menu = Anfitrion.sesion()
        Anfitrion.idle()
        assertEquals(listOf("Salón", "Terraza"), Anfitrion.pestanas(menu.findViewById(R.id.tab)))
        val lista = menu.findViewById<ListView>(R.id.lv_mesas)
        assertEquals(listOf("M1", "M2", "M3"), (0 until lista.count).map { lista.adapter.getItem(it).toString() })

        val vm = abrirMesa(menu, "M2")
        assertEquals("Mesa M2", vm.findViewById<TextView>(R.id.tv_tit).text)
        vm.findViewById<EditText>(R.id.num_cli).setText("3")
        vm.findViewById<Button>(R.id.btn_crear).performClick()
        Anfitrion.idle()
        // A table account is named "<table> - <count>", and the count is shared by every new
        // account, so the second account on M2 is "M2 - 2".
        assertEquals(listOf("M2 - 1"), pestanas(vm))
        assertEquals(3, zirel.datos.cuentas.last().num_cli)

        // A second account on the same table goes through NuevaCuentaMesa again
        vm.findViewById<Button>(R.id.btn_nuevacuenta).performClick()
        Anfitrion.idle()
        vm.findViewById<Button>(R.id.btn_crear).performClick()
        Anfitrion.idle()
        assertEquals(listOf("M2 - 1", "M2 - 2"), pestanas(vm))
        assertEquals("M2 - 2", seleccionada(vm))

        // Leaving the table frees it for other devices
        assertFalse(otraTerminal(zirel).Solicitar("vistaexclusiva_entrando", "MESA_2").ok)
        vm.finish()
        Anfitrion.cerrar(vm)
        assertTrue(otraTerminal(zirel).Solicitar("vistaexclusiva_entrando", "MESA_2").ok)
    }

    @Test
    fun mesaTomadaPorOtraTerminalNoSeAbre() {
        val zirel = Anfitrion.zirel()
        val menu = Anfitrion.sesion()
        // Device 2 takes MESA_3 first, so this device's request for it is refused with the
        // holder's name and the table screen never opens.
        assertTrue(otraTerminal(zirel).Solicitar("vistaexclusiva_entrando", "MESA_3").ok)
        Anfitrion.idle()
        Anfitrion.tocar(menu.findViewById(R.id.lv_mesas), "M3")
        Anfitrion.idle()
        assertEquals("La mesa está abierta en Barra", ShadowToast.getTextOfLatestToast())
        assertNull(Anfitrion.siguiente())
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun ticketDeLaCuentaAbierta() {
        Anfitrion.zirel()
        val vm = abrirMesa(Anfitrion.sesion(), "M1")
        Anfitrion.idle()
        assertEquals(listOf("M1 - 1"), pestanas(vm))
        assertEquals("2026-12-17 13:05", vm.findViewById<TextView>(R.id.lbl_fecha).text)
        assertEquals(listOf("2.0  Café (@35.0)", "70.0", "sin azúcar", "uno descafeinado",
            "3.0  Tacos al pastor (@22.5)", "67.5", "Extra queso", "10.0", "Salsa verde", "",
            "Agua", "25.0"), Anfitrion.textos(vm.findViewById<RecyclerView>(R.id.rv_arts)))
        // 172.50 = 2 × 35 + 3 × 22.5 + 10 for the extra cheese + 25 for the water; the green salsa
        // adds nothing.
        assertEquals("172.50", vm.findViewById<TextView>(R.id.lbl_total).text)
    }

    companion object {
        /** Opens a table of the first section as a user taps it. */
        fun abrirMesa(menu: Menu, nombre: String): VerMesa {
            // idle lets the table list load before a row is tapped.
            Anfitrion.idle()
            Anfitrion.tocar(menu.findViewById(R.id.lv_mesas), nombre)
            return Anfitrion.abrir(VerMesa::class.java)
        }

        /** Another registered device (Barra, 2) talking to the stand-in. */
        fun otraTerminal(zirel: Servidor): Pet {
            // Device 2 is given a key in the server's data so that the Pet built with that key is
            // accepted as device 2.
            val d = zirel.datos.dispositivos.first { it.id == 2 }.apply { llave = "llave-2" }
            return Pet("127.0.0.1", 6149, ParamAutenticacion("Pos", 2, d.llave, "A"))
        }
    }
}
