/*
 * Pairs a display name with an id; toString shows only the name.
 */
package com.syredor.eos.__nucleo

data class PropiDisp(val Nom: String, val id: Int) {
    override fun toString() : String
    {
        return Nom
    }
}
