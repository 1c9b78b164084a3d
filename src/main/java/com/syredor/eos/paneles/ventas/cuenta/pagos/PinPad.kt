/*
 * Holds a terminal's numeric id and name in a mutable data class.
 */
package com.syredor.eos.paneles.ventas.cuenta.pagos

data class PinPad(var id_trm: Int, var nom_trm: String)
