/*
 * Shows the cortes as tabs and displays the selected one in a fragment. Cargar requests
 * "ventas.cortes.listado" through Main.zirel, parses the JSON into InfoCorte objects and rebuilds
 * the TabLayout, and selecting a tab calls CargarCorte, which puts a CorteCompleto into the
 * container. The create button asks for confirmation, requests "ventas.cortes.crearactual", then
 * reruns Cargar to refresh the tabs. Failures go to Main.main.Err.
 */
package com.syredor.eos.paneles.funciones.cortes

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta

class Principal : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paneles_funciones_cortes_principal_activity)

        //CARGAR
        try { Cargar() }
        catch (ex: Exception) { Main.main.Err(ex) }

        //ABRIR CORTE
        findViewById<Button>(R.id.btn_crear_corte).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.pregunta_nuevo_corte))
                .setNegativeButton(getString(R.string.no)) { _, i -> }
                .setPositiveButton(getString(R.string.si)) { _, i ->
                    try { //CREAR
                        // If Main.zirel is null, the !! throws here, and the catch below passes
                        // the exception to Err.
                        val respuesta = Main.zirel!!.Solicitar("ventas.cortes.crearactual", null)
                        if (!respuesta.ok) throw MensajeAlerta(respuesta.c)
                        // The parsed string is discarded; a reply that is not a JSON string throws
                        // and skips the reload.
                        jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(respuesta.c, object : TypeReference<String>() {})
                        //ACTUALIZAR
                        Cargar()
                    } catch (ex: Exception) { Main.main.Err(ex) }
                }.show()
        }

    }

    /**
     * Can run repeatedly, so it empties the tabs and listeners first. A failed response throws
     * MensajeAlerta to the caller's catch.
     */
    fun Cargar()
    {
        //PERMISOS
        findViewById<Button>(R.id.btn_crear_corte).visibility = Main.main.PermVisibility("fn.caj.crt.camb")
        //VACIAR
        findViewById<TabLayout>(R.id.tab_cortes).clearOnTabSelectedListeners()
        // Clearing listeners first means each run ends with exactly one handler.
        findViewById<TabLayout>(R.id.tab_cortes).removeAllTabs()
        //LISTADO
        val respuesta = Main.zirel!!.Solicitar("ventas.cortes.listado", null)
        if (!respuesta.ok) throw MensajeAlerta(respuesta.c)
        //CARGAR
        val obj_cortes = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(respuesta.c, object : TypeReference<List<InfoCorte>>() {})
        //CREAR PESTAÑAS
        var ult_crt : InfoCorte? = null
        // Tabs keep list order, and ult_crt ends as the last element: for [c1, c2, c3] it is c3.
        obj_cortes.forEach { corte ->
            //TAB
            val tab = findViewById<TabLayout>(R.id.tab_cortes).newTab()
            tab.text = corte.hora
            tab.tag = corte.id
            ult_crt = corte
            findViewById<TabLayout>(R.id.tab_cortes).addTab(tab)
        }
        //SIN PESTAÑAS
        if (ult_crt == null) return
        //ÚLTIMO CORTE EN ESTADO "A"
        if (ult_crt!!.status == "A"){
            findViewById<Button>(R.id.btn_crear_corte).visibility = View.GONE
            if (!Main.main.Perm("fn.caj.crt.sin_corteciego"))
            {
                findViewById<TabLayout>(R.id.tab_cortes).removeAllTabs()
                return
            }
        }
        //DRIVER
        findViewById<TabLayout>(R.id.tab_cortes).selectTab(null)
        findViewById<TabLayout>(R.id.tab_cortes).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // The cast holds because each tab's tag is the corte id string.
            override fun onTabSelected(tab: TabLayout.Tab?) { if (tab != null) CargarCorte(tab.tag as String) }
            override fun onTabUnselected(tab: TabLayout.Tab?) {  }
            override fun onTabReselected(tab: TabLayout.Tab?) {  }
        })
        //SELECCIONAR ÚLTIMA PESTAÑA
        findViewById<TabLayout>(R.id.tab_cortes).getTabAt(findViewById<TabLayout>(R.id.tab_cortes).tabCount - 1)?.select()
    }

    /**
     * Each call swaps in a new fragment that receives the id under ARG_ID_CRT.
     */
    fun CargarCorte(id_crt: String)
    {
        val trn = supportFragmentManager.beginTransaction()
        //FRAGMENT
        val fragment = CorteCompleto()
        val bundle = Bundle()
        bundle.putString(ARG_ID_CRT, id_crt)
        fragment.arguments = bundle
        //CARGAR
        trn.replace(R.id.contenedor, fragment).commit()
    }

    //INFO
    data class Arqueo(val con_arqueo: Boolean = false, val arqueo: Double = 0.0)
    /**
     * Filled by Jackson from the listado reply, with unknown JSON properties ignored.
     */
    class InfoCorte(val id: String, val hora: String, val usuario: String, val status: String)
}
