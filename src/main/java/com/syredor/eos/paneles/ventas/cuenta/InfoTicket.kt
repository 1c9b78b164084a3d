/*
 * Groups a ticket's header values (names, counts, byte flags, date and time strings, amounts and
 * total) with its list of Art items in c_art.
 */
package com.syredor.eos.paneles.ventas.cuenta

data class InfoTicket(
    val cli_c: String,
    val libre_c: Byte,
    val nom_c: String,
    val ms_c: Int,
    val nom_ms_c: String,
    val fecha_a_c: String,
    val hora_a_c: String,
    val num_cli_c: Int,
    val srvdom_c: Byte,
    val dsc_c: Double,
    val srvex_c: Double,
    val i_c: Double,
    val i2_c: Double,
    val tot_c:Double,
    val nom_cli: String,
    val nom_usu : String,
    val c_art: List<Art>
)
