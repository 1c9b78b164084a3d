package com.syredor.eos

/**
 * Ends SegundoPlano's connection without an error reply, so it reconnects.
 */
class WarningException(msg: String) : Exception(msg)
