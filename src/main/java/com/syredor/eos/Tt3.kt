/*
 * Same shape as Tt: a read-only string a and integer b.
 */
package com.syredor.eos

class Tt3(
    val a: String,
    val b: Int
)
