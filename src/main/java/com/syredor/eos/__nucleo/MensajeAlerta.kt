package com.syredor.eos.__nucleo

/**
 * A refusal from the server: Main.Err only shows its message, without restarting the flow.
 */
class MensajeAlerta(msg: String) : Exception(msg)
