/*
 * Shows the open accounts of either the terminal or one table as tabs, and loads the selected
 * account into the child container. Every reload goes through cargarCuentas, which asks the server
 * for the open accounts, rebuilds the tabs and reattaches a listener that swaps in a ModoMenu for
 * the chosen account id. The new-account button either creates a terminal account on the server
 * and reloads, or, for a table, hands off to NuevaCuentaMesa, whose result also triggers a reload
 * to the last tab. When closing an account leaves none open, the child is removed and the parent
 * receives KEY_RESPUESTA_PILA_VACIA.
 */
package com.syredor.eos.paneles.ventas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.material.tabs.TabLayout
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta
import com.syredor.eos.paneles.ventas.cuenta.KEY_RESPUESTA_CUENTA_CERRADA
import com.syredor.eos.paneles.ventas.cuenta.ModoMenu
import com.syredor.eos.paneles.ventas.restaurante.InfoMesa
import com.syredor.eos.paneles.ventas.restaurante.KEY_NUEVACUENTACREADA
import com.syredor.eos.paneles.ventas.restaurante.NuevaCuentaMesa

const val ARG_INFOMESA = "InfoMesa"

const val KEY_RESPUESTA_PILA_VACIA = "KEY_RESPUESTA_PILA_VACIA"

class PilaDeCuentas : Fragment() {

    /**
     * Null means the stack belongs to the terminal; otherwise it is the table passed under
     * ARG_INFOMESA, and both the server requests and the new-account button branch on it.
     */
    private var mesa: InfoMesa? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mesa = it.getSerializable(ARG_INFOMESA) as InfoMesa
        }

        // Child fragments shown in R.id.contenedor report back through childFragmentManager, and
        // passing this ties each listener to this fragment's lifecycle.
        childFragmentManager.setFragmentResultListener(KEY_NUEVACUENTACREADA, this) {_, _ ->
            //cuando regresa del fragment de crear una nueva cuenta volvemos a reconstruir
            //lista de cuentas y apuntar a la final
            try{
                cargarCuentas(true)
            }catch (e: Exception){
                Main.main.Err(e)
            }
        }

        childFragmentManager.setFragmentResultListener(KEY_RESPUESTA_CUENTA_CERRADA, this) {_, _ ->
            //cuando regresa del fragment de una cuenta cerrada volvemos a la pila
            try{
                // The reload jumps to the last account, and its returned count of zero means
                // nothing is left to show.
                val total_cuentas = cargarCuentas(true)
                if (total_cuentas == 0){
                    // Removes the first child fragment before telling the parent that no open
                    // accounts remain.
                    childFragmentManager.beginTransaction().remove(childFragmentManager.fragments[0]).commit()
                    setFragmentResult(KEY_RESPUESTA_PILA_VACIA, Bundle())
                }
            }catch (e: Exception){
                Main.main.Err(e)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.paneles_ventas_piladecuentas_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.btn_nuevacuenta).setOnClickListener {
            try{
                if (mesa == null) { //cuenta de la terminal
                    val c = InfNuevaCuenta(tipo_c = 1)

                    // A failed reply carries its message in c, which is raised as an alert and
                    // ends up in Main.main.Err.
                    val cr = Main.zirel!!.Solicitar("ventas.cuenta.nueva", c)
                    if (!cr.ok) throw MensajeAlerta(cr.c)

                    val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    // The parsed string is discarded, so this step only throws if the reply body
                    // is not a JSON string.
                    mapper.readValue(cr.c, object : TypeReference<String>() {})

                    cargarCuentas(true)

                }
                else{ //cuenta de una mesa
                    //no crear la cuenta todavía, solo pasar a NuevaCuentaMesa

                    val trn = childFragmentManager.beginTransaction()
                    val newFrag = NuevaCuentaMesa().apply {
                        arguments = Bundle().apply {
                            putSerializable(ARG_INFOMESA, mesa)
                        }
                    }

                    trn.replace(R.id.contenedor, newFrag).commit()

                    // Clears the tab selection while NuevaCuentaMesa is shown, so that a later tap
                    // on any tab fires onTabSelected again.
                    view.findViewById<TabLayout>(R.id.tab_cuentas).selectTab(null, true)
                }



            }catch (e:Exception){ Main.main.Err(e) }
        }

        try{
            // The first load selects the first account rather than the last.
            cargarCuentas(false)
        }catch (e: Exception){ Main.main.Err(e) }

    }

    /**
     * Rebuilds the tabs and returns how many open accounts came back. It throws MensajeAlerta on a
     * failed reply, and the !! calls throw if the view no longer exists, so callers wrap it in
     * try.
     */
    private fun cargarCuentas(ir_final: Boolean): Int{
        //cuando se cambia de pestaña y ya esta seleccionada no hubo ningun evento
        //por lo tanto para cada cambio de cuenta siempre cambiar de tab tab(ninguno)
        view?.findViewById<TabLayout>(R.id.tab_cuentas)!!.clearOnTabSelectedListeners()
        // The old listener is already gone, so removing and re-adding tabs loads no account.
        view?.findViewById<TabLayout>(R.id.tab_cuentas)!!.removeAllTabs()

        val cr = if (mesa == null) {
            Main.zirel!!.Solicitar("ventas.cuentasabiertas_term", null)
        }
        else{
            // Table accounts are requested by id_ms_final, and terminal accounts with no payload.
            Main.zirel!!.Solicitar("ventas.cuentasabiertas_mesa", mesa!!.id_ms_final)
        }

        if (!cr.ok) throw MensajeAlerta(cr.c)

        val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Unknown JSON fields are ignored, and each CuentaInfo supplies the tab's text and its
        // tag.
        val lista_cuentas = mapper.readValue(cr.c, object : TypeReference<List<CuentaInfo>>() {})

        for (cuenta in lista_cuentas){
           view?.findViewById<TabLayout>(R.id.tab_cuentas)!!.addTab(
               view?.findViewById<TabLayout>(R.id.tab_cuentas)!!.newTab().also {
                   it.text = cuenta.nom_c
                   // The tag holds the account id, which onTabSelected casts back to String.
                   it.tag = cuenta.id_c
               }
           )
        }

        view?.findViewById<TabLayout>(R.id.tab_cuentas)!!.selectTab(null) //limpiamos la selección anterior
        // The listener is attached only after the tabs exist, so only the select calls below and
        // user taps load a ModoMenu.
        view?.findViewById<TabLayout>(R.id.tab_cuentas)!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) cargarCuenta(tab.tag as String)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        if (ir_final){
            view?.findViewById<TabLayout>(R.id.tab_cuentas)!!.run {
                // For three accounts, index 2 is selected and scrolled into view; with none,
                // getTabAt(-1) returns null and nothing is selected.
                getTabAt(tabCount-1)?.select()
                setScrollPosition(tabCount -1,0f,true,true)
            }
        }
        else{
            // With an empty list getTabAt(0) is null, so the container keeps its current content.
            view?.findViewById<TabLayout>(R.id.tab_cuentas)!!.getTabAt(0)?.select()
        }

        return lista_cuentas.size
    }

    /**
     * Each selection builds a fresh ModoMenu with the account id under "id_c" and replaces
     * whatever the container held.
     */
    private fun cargarCuenta(id_c: String){
        val trn = childFragmentManager.beginTransaction()
        val newFrag = ModoMenu().apply {
            arguments = Bundle().apply {
                putString("id_c", id_c)
            }
        }

        trn.replace(R.id.contenedor, newFrag).commit()
    }
}
