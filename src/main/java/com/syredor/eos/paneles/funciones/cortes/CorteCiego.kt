/*
 * Declares two string keys that are visible only inside this file.
 */
package com.syredor.eos.paneles.funciones.cortes

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
