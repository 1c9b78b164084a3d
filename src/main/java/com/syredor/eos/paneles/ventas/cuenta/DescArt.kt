/*
 * Holds one discount on an Art as an id, a name and an amount.
 */
package com.syredor.eos.paneles.ventas.cuenta

data class DescArt(val id_dsc: Int, val nombre:String, val monto:Double)
