/*
 * Holds a user's id and name, plus a permission number and its name.
 */
package com.syredor.eos

data class InfoUsu(
    val id: Int,
    val nom: String,
    val prm: Int,
    val nom_prm: String
)
