/*
 * Holds a read-only string a and integer b, with no behavior.
 */
package com.syredor.eos

class Tt(
      val a: String, 
      val b: Int
)
