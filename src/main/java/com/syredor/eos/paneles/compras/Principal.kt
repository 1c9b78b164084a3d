/*
 * Declares two file-private string constants holding "param1" and "param2".
 */
package com.syredor.eos.paneles.compras

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
