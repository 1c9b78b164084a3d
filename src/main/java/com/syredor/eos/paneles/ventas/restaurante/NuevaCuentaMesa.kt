/*
 * Shows a form for opening a new account on the table received in the fragment arguments. onCreate
 * reads the InfoMesa, and onViewCreated sets the title and wires the create button. The button
 * sends ventas.cuenta.nueva through Main.zirel with the table's id_ms_final, its nom_ms and the
 * client count typed by the user. On an ok reply, the returned account id is published as a
 * fragment result under KEY_NUEVACUENTACREADA. A non-ok reply or any thrown error is passed to
 * Main.main.Err.
 */
package com.syredor.eos.paneles.ventas.restaurante

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta
import com.syredor.eos.paneles.ventas.ARG_INFOMESA
import com.syredor.eos.paneles.ventas.InfNuevaCuenta

/**
 * Bundle key under which the new account id is stored in the fragment result.
 */
const val ARG_ID_C = "id_c"

const val KEY_NUEVACUENTACREADA = "nuevacuentacreada"

class NuevaCuentaMesa : Fragment() {

    /**
     * Assigned in onCreate, so reading it before then throws.
     */
    private lateinit var mesa: InfoMesa

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if arguments are missing or ARG_INFOMESA is absent or not an InfoMesa.
        mesa = requireArguments().getSerializable(ARG_INFOMESA) as InfoMesa
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.paneles_ventas_restaurante_nuevacuentamesa_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_tit).text = "Mesa "+mesa.nom_ms
        requireView().findViewById<Button>(R.id.btn_crear).setOnClickListener {
            // A count such as "abc" makes toInt throw NumberFormatException, which lands in the
            // catch below like any request failure.
            try{
                // An empty client count is sent as 0
                val respuesta = Main.zirel!!.Solicitar("ventas.cuenta.nueva", InfNuevaCuenta(
                    mesa.id_ms_final,
                    mesa.nom_ms,
                    requireView().findViewById<EditText>(R.id.num_cli).text.toString().ifBlank {"0"}.toInt()
                ))
                if(respuesta.ok){

                    // respuesta.c is read as a JSON string value; for example, a reply of "57" in
                    // quotes gives id_c "57".
                    val id_c: String = jacksonObjectMapper()
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        .readValue(respuesta.c)
                    val result = Bundle().apply {
                        putString(ARG_ID_C, id_c)
                    }
                    // The result is only set on success, so listeners under this key never receive
                    // a failed attempt.
                    setFragmentResult(KEY_NUEVACUENTACREADA, result)

                }else{
                    // The server's reply text becomes the alert, which is reported through the
                    // same catch.
                    throw MensajeAlerta(respuesta.c)
                }
            }catch(e: Exception){
                Main.main.Err(e)
            }
        }
    }

}
