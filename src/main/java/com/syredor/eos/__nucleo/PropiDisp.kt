package com.syredor.eos.__nucleo

data class PropiDisp(val Nom: String, val Id: Int) {
    override fun toString() : String
    {
        return Nom
    }
}
