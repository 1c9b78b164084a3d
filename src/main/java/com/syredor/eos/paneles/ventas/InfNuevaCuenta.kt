/*
 * Holds the data for a new account, with defaults for each field.
 */
package com.syredor.eos.paneles.ventas

data class InfNuevaCuenta(
    val ms: Int = 0,
    val nom_ms: String = "",
    val num_cli: Int = 0,
    val srvdom: Byte = 0,
    val prc: Int = 0,
    val tipo_c: Int = 0
)
