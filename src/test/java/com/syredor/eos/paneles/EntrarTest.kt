/*
 * Covers login and the main menu against the Servidor started by Anfitrion.zirel. A wrong key gets
 * the server's refusal as a toast and opens nothing. A known key opens Menu and stores the user in
 * Main.main.infoSes. The menu test reads the session header and moves the nav host between the
 * sales and functions destinations through the drawer menu.
 */
package com.syredor.eos.paneles

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView
import com.syredor.eos.Anfitrion
import com.syredor.eos.Main
import com.syredor.eos.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 5 (log in) and 6 (menu). */
@RunWith(RobolectricTestRunner::class)
class EntrarTest {
    @After fun fin() = Anfitrion.limpiar()

    @Test
    fun claveIncorrectaMuestraElMensajeYClaveCorrectaAbreElMenu() {
        Anfitrion.zirel()
        val entrar = Anfitrion.conectar()
        // No user has this key, so ent_clv is refused, and its message is the one shown in the
        // toast.
        entrar.findViewById<EditText>(R.id.txt_pss).setText("0000")
        entrar.findViewById<Button>(R.id.btn_entrar).performClick()
        Anfitrion.idle()
        assertEquals("Clave incorrecta", ShadowToast.getTextOfLatestToast())
        assertNull(Anfitrion.siguiente())
        entrar.findViewById<EditText>(R.id.txt_pss).setText("5678")
        entrar.findViewById<Button>(R.id.btn_entrar).performClick()
        Anfitrion.abrir(Menu::class.java)
        assertEquals("Luis Mesero", Main.main.infoSes!!.info.nom)
    }

    @Test
    fun menuMuestraLaSesionYNavega() {
        Anfitrion.zirel()
        val menu = Anfitrion.sesion()
        val cabecera = menu.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The header shows, in this order, the business, the branch, the terminal with its id, and
        // the user's name and role.
        assertEquals(listOf("Restaurante La Esquina", "Sucursal Centro", "Caja 1 (1)", "Ana Gerente", "Gerente"),
            listOf(R.id.txt_tit1, R.id.txt_tit2, R.id.txt_tit3, R.id.txt1, R.id.txt2).map { cabecera.findViewById<TextView>(it).text.toString() })
        val nav = menu.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.nav_ventas, nav.currentDestination!!.id)
        menu.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_config, 0)
        Anfitrion.idle()
        assertEquals(R.id.nav_config, nav.currentDestination!!.id)
        // With the functions panel on screen, the default session user is offered the cash-cut
        // button.
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.btn_corte_de_caja).visibility)
        menu.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_ventas, 0)
        Anfitrion.idle()
        assertEquals(R.id.nav_ventas, nav.currentDestination!!.id)
    }
}
