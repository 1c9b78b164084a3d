/*
 * Lists the tables of one floor and opens a chosen table in VerMesa. onViewCreated asks Main.zirel
 * for ventas.mesas.listado with the floor's id_ms_sc, parses the JSON reply into InfoMesa items
 * and shows them by name in lv_mesas. Tapping a row first sends vistaexclusiva_entrando with
 * "MESA_" plus the table's id_ms_final, and starts VerMesa only if that reply is ok. Errors from
 * either request go to Main.main.Err.
 */
package com.syredor.eos.paneles.ventas.restaurante

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta
import com.syredor.eos.paneles.ventas.ARG_INFOMESA

/**
 * Argument key for the floor whose tables this fragment lists.
 */
const val ARG_INFOPISO = "InfoPiso"

class Piso : Fragment() {

    /**
     * Stays null when there are no arguments; onViewCreated then throws at infoPiso!!, and the
     * error goes to Main.main.Err without a list being shown.
     */
    private var infoPiso: InfoPiso? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            infoPiso = it.getSerializable(ARG_INFOPISO) as InfoPiso
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.paneles_ventas_restaurante_piso_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try{
            val mesas: ListView = requireView().findViewById(R.id.lv_mesas)

            val mesasListado = mutableListOf<InfoMesa>()
            // The request runs before the adapter is set, and a non-ok reply throws to the outer
            // catch, so on failure lv_mesas gets no adapter or click listener.
            run{
                val respuesta = Main.zirel!!.Solicitar("ventas.mesas.listado", infoPiso!!.id_ms_sc)
                if(respuesta.ok){
                    jacksonObjectMapper()
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        .readValue<List<InfoMesa>>(respuesta.c).forEach{
                            mesasListado.add(it)
                        }
                }else{
                    throw MensajeAlerta(respuesta.c)
                }
            }

            mesas.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, mesasListado)

            // This is the same lv_mesas view as mesas, looked up again.
            requireView().findViewById<ListView>(R.id.lv_mesas).setOnItemClickListener { parent, _, position, _->
                try{
                    val infoMesa = parent.getItemAtPosition(position) as InfoMesa
                    // Reserve exclusive access to the table before opening it
                    val respuesta = Main.zirel!!.Solicitar("vistaexclusiva_entrando", "MESA_"+infoMesa.id_ms_final)
                    if(respuesta.ok){
                        // Parsing the reply as a JSON string throws if the reply is malformed,
                        // which sends it to the catch instead of opening the table.
                        jacksonObjectMapper()
                            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            .readValue<String>(respuesta.c)
                        val intent = Intent(this.context, VerMesa::class.java)
                        // The table is passed under the ARG_INFOMESA extra key.
                        intent.putExtra(ARG_INFOMESA, infoMesa)
                        startActivity(intent)
                    }else{
                        throw MensajeAlerta(respuesta.c)
                    }
                }catch(e: Exception) {
                    // Errors from a tap are caught here, so the list stays usable for further
                    // taps.
                    Main.main.Err(e)
                }
            }
        }catch(e: Exception){
            Main.main.Err(e)
        }
    }

}
