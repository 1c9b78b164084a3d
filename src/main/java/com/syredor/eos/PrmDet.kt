/*
 * Immutable data class holding two strings, mp_prmdp and vl_prmdp.
 */
package com.syredor.eos

data class PrmDet(val mp_prmdp: String, val vl_prmdp: String)
