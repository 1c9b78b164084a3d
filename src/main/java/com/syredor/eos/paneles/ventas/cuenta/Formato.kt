package com.syredor.eos.paneles.ventas.cuenta

/**
 * The amount with the given number of decimals, e.g. format(12.5, 2) = "12.50".
 */
fun format(valor: Double, decimales: Int): String = "%.${decimales}f".format(valor)
