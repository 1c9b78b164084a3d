/*
 * Describes a menu button with colours, item id, quantity, price and nested sub-buttons.
 */
package com.syredor.eos.paneles.ventas.cuenta

data class BtnMenu(val nom: String, val color_btn:String, val color_txt: String, val sub: List<BtnMenu>, val id_art: Int,
val cant:Double, val pu: Double
)
