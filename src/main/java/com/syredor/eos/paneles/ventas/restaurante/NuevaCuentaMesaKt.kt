package com.syredor.eos.paneles.ventas.restaurante

/**
 * The sender and the result listener must use this same key.
 */
const val ARG_ID_C = "id_c"

const val KEY_NUEVACUENTACREADA = "nuevacuentacreada"
