/*
 * Holds a fixed set of read-only values (text, numbers, single-byte values and true/false
 * switches) together in one data class with no logic of its own.
 */
package com.syredor.eos

/**
 * Every parameter has a default (empty string, zero or false), so VarGen() builds with no
 * arguments; being a data class, copy() gives changed instances and equality compares every field.
 */
data class VarGen(
    val nom_suc: String = "", val nom_ex_suc: String = "", val pos_niv_alert_suc: Int = 0, val pos_mv_suc: Int = 0, val pos_num_imp_c_suc: Int = 0,
    val userToken_suc: String = "", val deviceToken_suc: String = "", val nom_comer_cntrb:String = "",
    val id_trm: Int = 0, val nom_trm: String = "", val pantcompl_trm: Byte = 0, val teclado_trm: Byte = 0,
    val usa_lect_cod_barr_trm: Byte = 0, val usa_biom_trm: Byte = 0, val usa_visor_c_trm: Byte = 0, val usa_cashdro_trm: Byte = 0,
    val busc_cli_cri_def_trm: String = "", val disp_lect_tarj_trm: String = "", val disp_cash_drawer_trm: String = "",
    val pinpad_portName_trm:String = "", val bascula_portName_trm:String = "", val dob:String = "",
    val usar_liberar_cuentas:Boolean = false, val permitir_accesar_con_huella: Boolean = false,
    val abrir_gaveta_al_cerrar_sin_pago_fisico:Boolean = false, val preg_impr_ticket_al_cerrar:Boolean = false,
    val comandos_externos: String = ""
)
