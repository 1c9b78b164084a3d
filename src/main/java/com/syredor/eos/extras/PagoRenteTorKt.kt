package com.syredor.eos.extras

/**
 * The intent extra key for InfoPago. The sender and onCreate must use the same key.
 */
const val ARG_INFOPAGO = "INFOPAGO"
