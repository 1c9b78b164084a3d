/*
 * Serializable summary of one payment made; toString returns only nombre, so anything that shows
 * it as text shows that name.
 */
package com.syredor.eos.paneles.ventas.cuenta.pagos

import java.io.Serializable

data class MiniPagoHecho(
    val id_cp: String,
    val status:String,
    val nombre: String,
    val detalle: String,
    val venta: Double,
    val prop: Double,
    val total: Double
) : Serializable {override fun toString(): String {
    return nombre
}}
