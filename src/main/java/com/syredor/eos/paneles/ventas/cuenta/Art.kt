/*
 * Describes one item of an InfoTicket, with optional sub-items and discounts, and renders its
 * quantity label, subtotal and notes as text.
 */
package com.syredor.eos.paneles.ventas.cuenta

open class Art(
    open val id_ca: String,
    open val nivel: Int,
    open val stat: String,
    open val ord: Int,
    open val cant: Double,
    open val total: Double,
    open val nom: String,
    open val med: String,
    open val pu: Double,
    open val num_hijos:Int,
    open val art_ca: Int,
    open val nota_ca: String,
    open val fecha_ca: String,
    open val hora_ca: String,
    open val alias_usu: String,
    open val nom_mod_ord: String,
    open val subart: List<SubArt>  = emptyList(),
    open val desc:List<DescArt> = emptyList()
) {
    fun Detalle():String{
        // When cant is 1.0, only nom is shown. When pu is zero or nivel is above 0, the result
        // looks like "2.0  nom". Otherwise it looks like "2.0  nom (@3.5)".
        return if(cant == 1.0) nom else if(pu == 0.0 || nivel > 0) cant.toString()+"  "+nom else cant.toString()+" " +
                " "+nom+" (@"+pu+")"
    }
    fun Subtotal():String{
        var subtotal = cant * pu
        // Returns blank only for a zero product when nivel is above 0.
        return if (nivel <= 0 || subtotal != 0.0) subtotal.toString() else ""
    }

    fun Notas(): List<String>{
        return nota_ca.split('\t').filter { it.isNotBlank() }
    }
}
