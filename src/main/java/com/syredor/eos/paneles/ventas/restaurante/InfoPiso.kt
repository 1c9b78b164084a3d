/*
 * Serializable pair of floor id and name, passed to Piso through its arguments.
 */
package com.syredor.eos.paneles.ventas.restaurante

import java.io.Serializable

data class InfoPiso(
    val id_ms_sc : Int,
    val nom_ms_sc : String
): Serializable
