/*
 * Shows the quick-service sales panel: onCreateView inflates the shared ventas layout, and
 * onViewCreated then places a new PilaDeCuentas in its contenedor without passing it any table
 * data.
 */
package com.syredor.eos.paneles.ventas.qs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.syredor.eos.R
import com.syredor.eos.paneles.ventas.PilaDeCuentas

/**
 * Quick service: the terminal's own accounts, a PilaDeCuentas without an InfoMesa.
 */
class Principal : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.paneles_ventas_principal_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses the child fragment manager, so the nested accounts panel belongs to this fragment
        // and goes away with it.
        childFragmentManager.beginTransaction().replace(R.id.contenedor, PilaDeCuentas()).commit()
    }
}
