package com.syredor.eos.paneles.ventas.cuenta.pagos

/**
 * Reply of ventas.cuenta.cerrar: the change to give back.
 */
data class RespCerrar(val cambio: Double)
