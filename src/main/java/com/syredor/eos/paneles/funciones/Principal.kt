/*
 * Functions panel fragment: once its view exists, each section container and most buttons take
 * their visibility from Main.main.PermVisibility using a dotted permission key. A section uses the
 * parent key, such as "fn.gen", and its buttons use child keys, such as "fn.gen.eod". Only the
 * cash cut, system information and print test buttons start another activity. The system
 * information and print test buttons get no permission check.
 */
package com.syredor.eos.paneles.funciones

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.syredor.eos.Main
import com.syredor.eos.R

class Principal : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.paneles_funciones_principal_fragment, container, false)
    }

    /**
     * Runs each time the fragment's view is created, so permissions are read again whenever the
     * view is rebuilt.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each section and button is shown according to the user's permissions
        requireView().findViewById<LinearLayout>(R.id.ll_general).apply {
            visibility = Main.main.PermVisibility("fn.gen")
        }

        requireView().findViewById<Button>(R.id.btn_cuentas_cerradas).apply {
            visibility = Main.main.PermVisibility("fn.gen.cntcr")
            setOnClickListener {

            }
        }

        requireView().findViewById<Button>(R.id.btn_fin_de_dia).apply {
            visibility = Main.main.PermVisibility("fn.gen.eod")
            setOnClickListener {

            }
        }

        requireView().findViewById<Button>(R.id.btn_ajuste_de_inventario).apply {
            visibility = Main.main.PermVisibility("fn.gen.ajus_invent")
            setOnClickListener {

            }
        }

        requireView().findViewById<Button>(R.id.btn_ajuste_de_inventario_movil).apply {
            // Mirrors the visibility already given to btn_ajuste_de_inventario instead of checking
            // its own key. It must stay after that button is set up; placed earlier, it would copy
            // the layout's default visibility.
            visibility = requireView().findViewById<Button>(R.id.btn_ajuste_de_inventario).visibility
            setOnClickListener {

            }
        }

        requireView().findViewById<Button>(R.id.btn_punto_de_reorden).apply {
            visibility = Main.main.PermVisibility("fn.gen.punto_reorden")
            setOnClickListener {

            }
        }

        requireView().findViewById<LinearLayout>(R.id.ll_caja).apply {
            visibility = Main.main.PermVisibility("fn.caj")
        }

        requireView().findViewById<Button>(R.id.btn_corte_de_caja).apply {
            visibility = Main.main.PermVisibility("fn.caj.crt")
            setOnClickListener {
                // Fully qualified because this package declares its own Principal, this fragment,
                // which would otherwise shadow the name.
                startActivity(Intent(context, com.syredor.eos.paneles.funciones.cortes.Principal::class.java))
            }
        }

        // Only its visibility is set here; no click handler is attached.
        requireView().findViewById<Button>(R.id.btn_abrir_gaveta).apply {
            visibility = Main.main.PermVisibility("fn.caj.abr_cash")
        }

        requireView().findViewById<LinearLayout>(R.id.ll_direccion_de_comandas).apply {
            visibility = Main.main.PermVisibility("fn.cmds")
        }

        requireView().findViewById<Button>(R.id.btn_impresoras_por_terminales).apply {
            visibility = Main.main.PermVisibility("fn.cmds.asg_impr_term")
            setOnClickListener {

            }
        }

        requireView().findViewById<Button>(R.id.btn_impresoras_por_mesas).apply {
            visibility = Main.main.PermVisibility("fn.cmds.asg_impr_mesas")
            setOnClickListener {

            }
        }

        requireView().findViewById<Button>(R.id.btn_videos_por_terminales).apply {
            visibility = Main.main.PermVisibility("fn.cmds.asg_vid_term")
            setOnClickListener {

            }
        }

        requireView().findViewById<Button>(R.id.btn_videos_por_mesas).apply {
            visibility = Main.main.PermVisibility("fn.cmds.asg_vid_mesas")
            setOnClickListener {

            }
        }

        requireView().findViewById<LinearLayout>(R.id.ll_usuarios).apply {
            visibility = Main.main.PermVisibility("fn.usu")
        }

        requireView().findViewById<Button>(R.id.btn_cambiar_claves).apply {
            visibility = Main.main.PermVisibility("fn.usu.borrclvs")
            setOnClickListener {

            }
        }

        requireView().findViewById<LinearLayout>(R.id.ll_herramientas).apply {
            visibility = Main.main.PermVisibility("fn.herr")
        }

        requireView().findViewById<Button>(R.id.btn_etiquetas_de_codigos_de_barras).apply {
            visibility = Main.main.PermVisibility("fn.herr.etiq_codbarr")
            setOnClickListener {

            }
        }

        // No permission key is checked, so this button keeps the visibility given in the layout.
        requireView().findViewById<Button>(R.id.btn_informacion_general).apply {
            setOnClickListener {
                startActivity(Intent(this@Principal.context, InformacionSistema::class.java))
            }
        }

        // Also left with its layout visibility, with no permission check.
        requireView().findViewById<Button>(R.id.btn_pruebas_de_impresion).apply {
            setOnClickListener {
                startActivity(Intent(this@Principal.context, PruebasImpresion::class.java))
            }
        }
    }

}
