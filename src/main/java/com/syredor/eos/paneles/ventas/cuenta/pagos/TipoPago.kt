package com.syredor.eos.paneles.ventas.cuenta.pagos

import java.io.Serializable

/**
 * A payment type: "F" physical (Fisico) or "L" logical (Logico); the rate converts its currency
 * to MXN. Serializable so it travels as the ARG_TIPOPAGO extra; the list shows its name.
 */
data class TipoPago(
    val id_tip_pag: Int,
    val nom_tip_pag: String,
    val moneda_tip_pag: String,
    val tipo_cambio_tip_pag: Double,
    val appag_tip_pag: String,
    val tipo_tip_pag: String
) : Serializable {
    override fun toString(): String {
        return nom_tip_pag
    }
}
