package com.syredor.eos.paneles.reportes

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * File-private, so each panel package can reuse these same key names.
 */
private const val ARG_PARAM2 = "param2"
