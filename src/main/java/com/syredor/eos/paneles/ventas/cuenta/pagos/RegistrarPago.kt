package com.syredor.eos.paneles.ventas.cuenta.pagos

/**
 * A payment sent to the server; id_dips_ejecutor is the pin-pad terminal, or 0 for a manual one.
 */
data class RegistrarPago(
    val id_c: String,
    val id_tip_pag: Int,
    val monto: Double,
    val propina: Double,
    val referencia: String,
    val autorizacion: String,
    val id_dips_ejecutor: Int
)
