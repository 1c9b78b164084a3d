/*
 * Chooses the sales screen for the branch's mode from Main.main.vars_gen.pos_mv_suc and places it
 * in the child container; no child is added for a mode without a screen.
 */
package com.syredor.eos.paneles.ventas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.syredor.eos.Main
import com.syredor.eos.R

class Principal : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.paneles_ventas_principal_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try{
            val newfragment: Fragment? =
                when (Main.main.vars_gen.pos_mv_suc) {
                1 -> com.syredor.eos.paneles.ventas.qs.Principal()
                2 -> null
                3 -> com.syredor.eos.paneles.ventas.restaurante.Principal()
                else -> null }

            if (newfragment != null){
                childFragmentManager.beginTransaction().replace(R.id.contenedor, newfragment).commit()
            }
        }
        catch (e: Exception){
            // Failures are passed to Main.main.Err instead of escaping view creation.
            Main.main.Err(e)
        }
    }
}
