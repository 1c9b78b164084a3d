/*
 * Pairs a server's name with the list of PropiDisp entries that go with it.
 */
package com.syredor.eos.configurador

import com.syredor.eos.__nucleo.PropiDisp

data class ResInfoDispositivos(
    val nom_servidor: String,
    val disps: List<PropiDisp>
)
