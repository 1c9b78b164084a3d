/*
 * Holds one table's data as a Serializable value, so it can be passed in Bundle arguments and
 * Intent extras; toString returns nom_ms, which is what list adapters display.
 */
package com.syredor.eos.paneles.ventas.restaurante

import java.io.Serializable

data class InfoMesa(
    val id_ms : Int,
    val nom_ms : String,
    val ms_ms : Int,
    val usu_ms : Int,
    val alias_usu : String,
    val fh_uso_ms : String,
    val num_c_msval : Int,
    val num_cli_ms : Int,
    val img_ms : String,
    val cor_x_ms : Double,
    val cor_y_ms : Double,
    val cor_w_ms : Double,
    val cor_h_ms : Double,
    val img_rot_ms : Int,
    val id_ms_final : Int,
    val bloqueado : Boolean
) : Serializable {
    override fun toString(): String {
        return nom_ms
    }
}
