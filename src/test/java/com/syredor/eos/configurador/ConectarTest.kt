/*
 * Checks the Conectar screen that a registered device reaches after launch: it loads the branch,
 * terminal and menu from the server into Main before opening Entrar. Further tests cover a server
 * that is down at launch, where the screen shows the error and retries until a server appears, and
 * the config button, which after confirmation erases the saved configuration, stops SegundoPlano
 * and returns to Inicio1.
 */
package com.syredor.eos.configurador

import android.widget.Button
import android.widget.TextView
import com.syredor.eos.Anfitrion
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.SegundoPlano
import com.syredor.eos.paneles.Entrar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zirel.Servidor

/** Job 4: connect and load. */
@RunWith(RobolectricTestRunner::class)
class ConectarTest {
    @After fun fin() = Anfitrion.limpiar()

    @Test
    fun conectaCargaYAbreEntrar() {
        Anfitrion.zirel()
        Anfitrion.conectar()
        // These values come from the stub data loaded by Anfitrion.zirel.
        assertEquals("Sucursal Centro", Main.main.vars_gen.nom_suc)
        assertEquals(1, Main.main.vars_gen.id_trm)
        assertEquals(listOf("Bebidas", "Tacos"), Main.main.VentasMenu!!.map { it.nom })
        // Main.zirel is already set when Entrar opens; Main.zirel_r is checked only after the
        // service reports that it is online.
        assertNotNull(Main.zirel)
        Anfitrion.esperar { Anfitrion.aviso(SegundoPlano.instancia!!) == "En linea" }
        assertNotNull(Main.zirel_r)
    }

    @Test
    fun sinServidorMuestraElErrorYReintenta() {
        // The data is kept so that a new server can be started with the same devices after this
        // one stops.
        val datos = Anfitrion.zirel().datos
        Anfitrion.registrado()
        Anfitrion.zirel!!.detener()
        Robolectric.buildActivity(Main::class.java).setup()
        val servicio = Anfitrion.servicio() as SegundoPlano
        val conectar = Anfitrion.abrir(Conectar::class.java)
        val error = conectar.findViewById<TextView>(R.id.configurador_conectar_error_txt)
        // The title shows the device type and id from CnfPet, here Pos and 1.
        Anfitrion.esperar { error.text.endsWith("Reintentando...") }
        assertEquals("Pos(1) conectando con el servidor...", conectar.findViewById<TextView>(R.id.configurador_conectar_titulo).text)
        assertTrue(Anfitrion.aviso(servicio).startsWith("Sin conexión: "))
        // With a server back on the same data, the screen's retry must reach Entrar within 15 s.
        Anfitrion.zirel = Servidor(datos).iniciar()
        Anfitrion.abrir(Entrar::class.java, 15000)
    }

    @Test
    fun configurarBorraLaConfiguracion() {
        Anfitrion.zirel()
        Anfitrion.registrado()
        Robolectric.buildActivity(Main::class.java).setup()
        val conectar = Anfitrion.abrir(Conectar::class.java)
        conectar.findViewById<Button>(R.id.configurador_conectar_btn_config).performClick()
        // Confirms the dialog; nothing is erased before this.
        Anfitrion.si()
        assertFalse(CnfPet.Cargar(Anfitrion.app).completo)
        assertTrue(conectar.isFinishing)
        // The service is stopped along with the configuration, and the flow restarts at Inicio1.
        assertEquals(SegundoPlano::class.java.name, shadowOf(Anfitrion.app).nextStoppedService.component!!.className)
        Anfitrion.abrir(Inicio1::class.java)
    }
}
