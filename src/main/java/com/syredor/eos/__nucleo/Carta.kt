package com.syredor.eos.__nucleo

/**
 * A request or a pushed command: the method name and its body, already JSON-encoded.
 */
data class Carta(val m: String, val c: String)
