/*
 * Holds an account's payment totals, its pending amount and the list of payments made.
 */
package com.syredor.eos.paneles.ventas.cuenta.pagos

data class InfoPagos (
    val tota_cuenta: Double,
    val pagos_a_venta: Double,
    val pagos_a_prop: Double,
    val pagos_totales: Double,
    val pendiente: Double,
    val pagoshechos: List<MiniPagoHecho>
)
