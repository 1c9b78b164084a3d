/*
 * Shows the menu for one open account, whose id comes from the "id_c" argument. When the view is
 * created, it puts a Ticket for that id in the upper container. The close-account button starts
 * the Pagos activity with the same id. When Pagos returns RESULT_OK, the launcher posts an empty
 * fragment result under KEY_RESPUESTA_CUENTA_CERRADA so the parent can react. onCreate must read
 * the id before onViewCreated uses it.
 */
package com.syredor.eos.paneles.ventas.cuenta

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.paneles.ventas.cuenta.pagos.Pagos

/**
 * Request key for the closed-account result; the parent's listener must use exactly this string.
 */
const val KEY_RESPUESTA_CUENTA_CERRADA="KEY_RESPUESTA_CUENTA_CERRADA"
class ModoMenu : Fragment() {
    // Avisa al fragmento padre cuando la pantalla de pagos cierra la cuenta
    private val resultadocierre=registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ if(it.resultCode== Activity.RESULT_OK) setFragmentResult(KEY_RESPUESTA_CUENTA_CERRADA, Bundle()) }

    private lateinit var id_c:String
    /**
     * Arguments are required and must hold "id_c"; a missing bundle or key throws here instead of
     * leaving id_c unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState);id_c=requireArguments().getString("id_c")!! }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {return inflater.inflate(R.layout.paneles_ventas_cuenta_modomenu_fragment, container, false)}
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try{
            // replace instead of add, so a recreated view swaps out any Ticket already in the
            // container rather than stacking a second one.
            childFragmentManager.beginTransaction().replace(R.id.contenedor_superior,Ticket().apply { arguments=Bundle().apply { putString("id_c",id_c) } }).commit() }
        catch(e:Exception){ Main.main.Err(e) }

        // The launcher is a field because AndroidX requires registration before the fragment
        // starts; here it is only launched.
        requireView().findViewById<Button>(R.id.btn_cerrar_cuenta).setOnClickListener { resultadocierre.launch(Intent(context, Pagos::class.java).apply { putExtra("id_c",id_c) }) }
        requireView().findViewById<Button>(R.id.btn_imprimir).setOnClickListener {  }
        requireView().findViewById<Button>(R.id.btn_trasladar).setOnClickListener {  }
        requireView().findViewById<Button>(R.id.btn_descuentos).setOnClickListener {  }
        requireView().findViewById<Button>(R.id.btn_cliente).setOnClickListener {   }
    }
}
