/*
 * Checks the functions panel and the cash-cut screen for two users, logged in by key. funciones
 * logs in and moves the drawer to the functions destination. cortes then presses the cash-cut
 * button and takes the Principal activity it opens. Which sections and buttons show depends on the
 * user, and closing or creating a cut changes both the tabs and the server's list of cuts.
 */
package com.syredor.eos.paneles.funciones

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.syredor.eos.Anfitrion
import com.syredor.eos.R
import com.syredor.eos.paneles.Menu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 17 (functions panel) and 16 (cash cuts). */
@RunWith(RobolectricTestRunner::class)
class FuncionesTest {
    @After fun fin() = Anfitrion.limpiar()

    private fun funciones(clave: String): Menu {
        Anfitrion.zirel()
        val menu = Anfitrion.sesion(clave)
        menu.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_config, 0)
        Anfitrion.idle()
        return menu
    }

    private fun cortes(clave: String): com.syredor.eos.paneles.funciones.cortes.Principal {
        funciones(clave).findViewById<Button>(R.id.btn_corte_de_caja).performClick()
        return Anfitrion.abrir(com.syredor.eos.paneles.funciones.cortes.Principal::class.java).also { Anfitrion.idle() }
    }

    /**
     * Gives one Boolean per id, in the order given, true when that view is VISIBLE.
     */
    private fun visibles(a: android.app.Activity, vararg ids: Int) = ids.map { a.findViewById<View>(it).visibility == View.VISIBLE }

    private fun pestanas(a: android.app.Activity) = Anfitrion.pestanas(a.findViewById(R.id.tab_cortes))

    @Test
    fun seccionesYBotonesSegunLosPermisos() {
        val menu = funciones("5678")
        // For key 5678 the cash section, the cut button, the tools section and its three buttons
        // show; the general, drawer, order routing and users entries stay hidden.
        assertEquals(listOf(false, true, true, false, false, false, true, true, true, true),
            visibles(menu, R.id.ll_general, R.id.ll_caja, R.id.btn_corte_de_caja, R.id.btn_abrir_gaveta, R.id.ll_direccion_de_comandas,
                R.id.ll_usuarios, R.id.ll_herramientas, R.id.btn_etiquetas_de_codigos_de_barras, R.id.btn_informacion_general, R.id.btn_pruebas_de_impresion))
        menu.findViewById<Button>(R.id.btn_informacion_general).performClick()
        Anfitrion.abrir(InformacionSistema::class.java)
        menu.findViewById<Button>(R.id.btn_pruebas_de_impresion).performClick()
        Anfitrion.abrir(PruebasImpresion::class.java)
    }

    @Test
    fun cerrarYAbrirCortes() {
        val cortes = cortes("1234")
        assertEquals(listOf("2026-12-16 08:00", "2026-12-17 08:00"), pestanas(cortes))
        assertEquals(listOf(false, true), visibles(cortes, R.id.btn_crear_corte, R.id.btn_cerrar_corte))
        assertEquals("Corte abierto", cortes.findViewById<TextView>(R.id.txt_stat_corte).text)

        cortes.findViewById<Button>(R.id.btn_cerrar_corte).performClick()
        Anfitrion.si()
        assertEquals("Corte cerrado", cortes.findViewById<TextView>(R.id.txt_stat_corte).text)
        assertEquals(listOf(true, false), visibles(cortes, R.id.btn_crear_corte, R.id.btn_cerrar_corte))

        cortes.findViewById<Button>(R.id.btn_crear_corte).performClick()
        Anfitrion.si()
        // crearactual adds a new cut with status "A", so a third tab appears and it is the one
        // reported open.
        assertEquals(3, pestanas(cortes).size)
        assertEquals("Corte abierto", cortes.findViewById<TextView>(R.id.txt_stat_corte).text)
        assertEquals("A", Anfitrion.zirel!!.datos.cortes.last().status)
    }

    @Test
    fun sinPermisosNoSeCreaNiSeVeElCorteAbierto() {
        val cortes = cortes("5678")
        // The server holds two cuts, as the test above shows, yet for this user the list stays
        // empty.
        assertEquals(emptyList<String>(), pestanas(cortes))
        assertEquals(listOf(false), visibles(cortes, R.id.btn_crear_corte))
    }
}
