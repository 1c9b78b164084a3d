package com.syredor.eos.paneles.ventas.restaurante

/**
 * Must match the key used by whoever builds this fragment's arguments.
 */
const val ARG_INFOPISO = "InfoPiso"
