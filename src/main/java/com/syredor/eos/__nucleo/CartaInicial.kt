package com.syredor.eos.__nucleo

/**
 * The first message of a connection: what it is for (tokgin, lgn, listdisp, regdisp) and its body.
 */
data class CartaInicial(val fzi: String, val c: Any?)
