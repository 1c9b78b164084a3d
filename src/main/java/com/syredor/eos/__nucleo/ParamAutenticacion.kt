package com.syredor.eos.__nucleo

/**
 * The device's credentials, kept inside CnfPet; Pet fills in the device details before sending.
 */
data class ParamAutenticacion(
    val tp: String,
    val id: Int,
    val key: String,
    val modo: String,
    var marca_modelo: String = "",
    var procesador: String = "",
    var so_nombre: String = "",
    var so_64: Byte = 0
)
