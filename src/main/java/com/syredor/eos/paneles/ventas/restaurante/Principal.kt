/*
 * Loads the restaurant's floor sections from the server and shows one swipeable page per section,
 * each with a titled tab. onViewCreated sends "ventas.mesas.secciones", parses the JSON reply into
 * the shared companion list, and only then attaches the pager adapter and tab mediator, which both
 * read that list. Adaptador builds a Piso fragment for each entry and passes the entry as its
 * argument. Any failure, including a server rejection wrapped in MensajeAlerta, goes to
 * Main.main.Err.
 */
package com.syredor.eos.paneles.ventas.restaurante

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta

class Principal : Fragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.paneles_ventas_restaurante_principal_fragment, container, false)
    }

    companion object {
        /**
         * Shared by the fragment and Adaptador; it stays null until the first successful load, and
         * each later load replaces it.
         */
        var listado : List<InfoPiso>? = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try
        {
            val zirel = Main.zirel!!
            val respuesta = zirel.Solicitar("ventas.mesas.secciones", null)
            if (!respuesta.ok) throw MensajeAlerta(respuesta.c)

            // Unknown JSON properties are ignored, so extra fields from the server do not make
            // parsing fail.
            listado = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(respuesta.c, object : TypeReference<List<InfoPiso>>() {})

            // The adapter is set only after listado is assigned, because getItemCount and
            // createFragment read it.
            requireView().findViewById<ViewPager2>(R.id.vp2_contenedor).adapter = Adaptador(this)

            // The mediator needs the adapter already attached; the tab at position 2 shows the
            // section name of listado[2].
            TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.tab), requireView().findViewById<ViewPager2>(R.id.vp2_contenedor)) { tab, position -> tab.text = listado!![position].nom_ms_sc }.attach()
        }
        catch (e : Exception)
        {
            Main.main.Err(e)
        }
    }

    private class Adaptador(f: Fragment) : FragmentStateAdapter(f)
    {
        override fun getItemCount(): Int {
            // A null list yields zero pages, so an empty pager is shown instead of a crash.
            return listado?.size ?: 0
        }

        override fun createFragment(position: Int): Fragment {
            val piso = Piso()
            val bundle = Bundle()

            // Position is bounded by getItemCount, so the index is within the list.
            bundle.putSerializable(ARG_INFOPISO, listado!![position])

            piso.arguments = bundle

            return piso
        }
    }
}
