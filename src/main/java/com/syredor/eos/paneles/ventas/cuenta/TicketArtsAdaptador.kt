/*
 * Binds a list of Art into RecyclerView rows recursively. Each row shows the item's detail and
 * subtotal text, one inflated view per note, and a nested RecyclerView. The nested list gets a new
 * TicketArtsAdaptador over art.subart with es_padre false. For example, an item with two notes and
 * one child gets two note views and a one-row nested list in the subitem layout. Both layouts must
 * contain all four ids the ViewHolder looks up.
 */
package com.syredor.eos.paneles.ventas.cuenta

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syredor.eos.R

class TicketArtsAdaptador(private val list_arts:List<Art>,val es_padre:Boolean):RecyclerView.Adapter<TicketArtsAdaptador.ViewHolder>() {
    override fun getItemCount():Int{ return list_arts.size }
    override fun onCreateViewHolder(parent:ViewGroup, viewType:Int):ViewHolder{ val view= LayoutInflater.from(parent.context).inflate(if(es_padre) R.layout.paneles_ventas_cuenta_ticketarts_item else R.layout.paneles_ventas_cuenta_ticketsubarts_item,parent,false) ; return ViewHolder(view) }
    override fun onBindViewHolder(holder:ViewHolder, position:Int) {
        val art= list_arts[position]
        holder.lbl_nom_art.text= art.Detalle()
        holder.lbl_detalle.text= art.Subtotal()
        // Holders are recycled, so notes from an earlier binding are removed first; otherwise they
        // would pile up.
        holder.ll_notas.removeAllViews()
        art.Notas().forEach { nota ->
            val context=holder.view.context
            val layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.paneles_ventas_cuenta_ticketarts_nota_item,null)
            layout.findViewById<TextView>(R.id.label).text = nota
            holder.ll_notas.addView(layout)
        }
        if(art.subart.isNotEmpty())
            holder.rv_subarts.apply { adapter=TicketArtsAdaptador(art.subart,false) }
        else
            holder.rv_subarts.adapter=null
    }
    class ViewHolder(val view: View):RecyclerView.ViewHolder(view) {
        val lbl_nom_art: TextView = view.findViewById(R.id.lbl_nom_art)
        val lbl_detalle: TextView = view.findViewById(R.id.lbl_detalle)
        val ll_notas: LinearLayout = view.findViewById(R.id.ll_notas)
        /**
         * The layout manager is set once per holder; binding only swaps the adapter.
         */
        val rv_subarts: RecyclerView = view.findViewById<RecyclerView>(R.id.rv_subarts).apply { layoutManager=LinearLayoutManager(view.context)  }

    }
}
