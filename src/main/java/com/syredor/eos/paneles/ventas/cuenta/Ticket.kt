/*
 * Shows the ticket of one account. onViewCreated writes the id into a label, gives the item list a
 * vertical LinearLayoutManager, then calls cargar. cargar sends "ventas.cuenta.obtener_ticket"
 * with the id through Main.zirel. It throws MensajeAlerta with the response content when the reply
 * is not ok. Otherwise it parses that content as JSON into InfoTicket and fills the date, the item
 * list and the total. Any exception on this path goes to Main.main.Err.
 */
package com.syredor.eos.paneles.ventas.cuenta

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta

class Ticket:Fragment(){
    private lateinit var id_c:String
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState);id_c=requireArguments().getString("id_c")!! }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {return inflater.inflate(R.layout.paneles_ventas_cuenta_ticket_fragment, container, false)}
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try{
            requireView().findViewById<TextView>(R.id.nom_id_c).text=id_c
            requireView().findViewById<RecyclerView>(R.id.rv_arts).layoutManager= LinearLayoutManager(context)
            cargar()
        }catch (e:Exception){Main.main.Err(e)}
    }
    /**
     * Uses requireView, so it may only run while the view exists; failures are thrown, not
     * handled, leaving the caller to catch them.
     */
    fun cargar(){
        val respuesta= Main.zirel!!.Solicitar("ventas.cuenta.obtener_ticket",id_c)
        // On failure, respuesta.c is used as the alert message; on success, the same field holds
        // the JSON.
        if(!respuesta.ok)
            throw MensajeAlerta(respuesta.c)

        // Unknown JSON properties are ignored, so extra fields in the reply do not make parsing
        // fail.
        val mapper: ObjectMapper = jacksonObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        val ticket: InfoTicket = mapper.readValue(respuesta.c)
        requireView().findViewById<TextView>(R.id.lbl_fecha).text="${ticket.fecha_a_c} ${ticket.hora_a_c}"
        // es_padre is true only at this top level, so top rows use the item layout and nested rows
        // use the subitem one.
        requireView().findViewById<RecyclerView>(R.id.rv_arts).apply { adapter=TicketArtsAdaptador(ticket.c_art,true) }
        requireView().findViewById<TextView>(R.id.lbl_total).text=format( ticket.tot_c,2)
    }
}
