package com.syredor.eos.__nucleo

/**
 * A reply: on success c is JSON text, otherwise the reason.
 */
data class CartaRespuesta(val ok: Boolean, val c: String)
