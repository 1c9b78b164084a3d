/*
 * Holds one account's id, name, date text and total.
 */
package com.syredor.eos.paneles.ventas

data class CuentaInfo (
    val id_c: String,
    val nom_c: String,
    val fecha_a_c: String,
    val tot_c: Double)
