package com.syredor.eos

/**
 * Extra key under which ProcesarMensaje passes the raw "despierta" content to PruebaDespertar.
 */
const val ARG_TEST= "TEST"
