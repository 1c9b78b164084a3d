/*
 * Shows the status of one cut, identified by the ID in the fragment's arguments, and lets the user
 * close the current cut. When the view is created, it requests the cut detail from Main.zirel and
 * parses the JSON reply into DetalleCorte, ignoring unknown fields. That status sets the label
 * text and the close button's visibility. The button asks for confirmation, sends a close request
 * built by Principal.Arqueo(), and on success calls Cargar on the host Principal activity.
 * Failures in either request go to Main.main.Err instead of propagating.
 */
package com.syredor.eos.paneles.funciones.cortes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta

/**
 * The cut ID must be supplied under this argument key, or onCreate fails.
 */
const val ARG_ID_CRT = "ID_CRT"

class CorteCompleto : Fragment() {
    private lateinit var id_crt: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle or a missing ID string throws here, so callers must set
        // ARG_ID_CRT before the fragment is created.
        id_crt = requireArguments().getString(ARG_ID_CRT)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.paneles_funciones_cortes_cortecompleto_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // A null Main.zirel, a failed reply or malformed JSON all land in the catch below,
            // which leaves the label as inflated.
            val res = Main.zirel!!.Solicitar("ventas.cortes.detalle", this.id_crt)
            if (!res.ok) throw MensajeAlerta(res.c)

            val objectMapper = jacksonObjectMapper().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false
            )

            val det: DetalleCorte = objectMapper.readValue(res.c)
            // Only the exact status "C" counts as closed. Any other value shows the open text and
            // lets the fn.caj.crt.camb permission decide the button's visibility.
            if (det.status == "C") {
                this.view?.findViewById<TextView>(R.id.txt_stat_corte)!!
                    .text = resources.getString(R.string.corte_cerrado)

                this.view?.findViewById<Button>(R.id.btn_cerrar_corte)!!.visibility = View.GONE


            } else {
                this.view?.findViewById<TextView>(R.id.txt_stat_corte)!!
                    .text = resources.getString(R.string.corte_abierto)

                this.view?.findViewById<Button>(R.id.btn_cerrar_corte)!!.visibility = Main.main.PermVisibility("fn.caj.crt.camb")
            }
        } catch (ex: Exception) {
            Main.main.Err(ex)
        }
        // The listener is attached even when the load above failed, so the button still responds
        // whenever it is visible.
        this.view?.findViewById<Button>(R.id.btn_cerrar_corte)!!.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext()).setMessage(resources.getString(R.string.pregunta_cerrar_corte))
                .setNegativeButton(
                    resources.getString(R.string.no)
                ) { dialog, which ->
                }
                .setPositiveButton(
                    resources.getString(R.string.si)
                ) { dialog, which ->
                    try {
                        val res = Main.zirel!!.Solicitar("ventas.cortes.cerraractual", Principal.Arqueo())
                        if (!res.ok) throw MensajeAlerta(res.c)

                        val objectMapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        // The parsed string is discarded. Parsing only confirms that the reply is
                        // a JSON string, and if it fails, the Cargar reload is skipped.
                        objectMapper.readValue<String>(res.c)
                        (activity as Principal).Cargar()
                    } catch (ex: Exception) {
                        Main.main.Err(ex)
                    }
                }.show()
        }
    }

    data class DetalleCorte(
        val status: String,
        val hora: String,
        val tipospago: List<InfoTipPagos>
    )

    data class InfoTipPagos(
        val nom_tip_pag: String,
        val monto: Double,
        val prop: Double,
        val cant: Int
    )

    data class ResTipFisico(
        val sinicial: Double,
        val venta: Double,
        val devoluciones: Double,
        val entradas: Double,
        val salidas: Double,
        val diferencia: Double,
        val sfinal: Double
    ) {
        val LblDiferencia: String
            get() {
                // A difference of zero or below yields "Faltante"; for example, 2.5 gives
                // "Sobrante" and 0.0 gives "Faltante".
                return if (this.diferencia > 0.0) "Sobrante" else "Faltante"
            }
    }
}
