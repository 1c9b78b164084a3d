/*
 * Pairs a user's info with the list of permission entries for one session.
 */
package com.syredor.eos

data class InfoAut(

    val info: InfoUsu,
    val prms: List<PrmDet>

)
