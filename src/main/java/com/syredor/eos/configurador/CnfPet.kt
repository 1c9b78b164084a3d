/*
 * Holds the connection settings: a completion flag, the server IP and the authentication. They are
 * kept as one JSON string under key "cnf" in the private SharedPreferences file named by
 * nom_arch_config. Guardar writes it, Cargar reads it back or falls back to defaults, and Borrar
 * empties the whole file. ObtPet builds a Pet from the stored IP and aut plus a port chosen by the
 * caller.
 */
package com.syredor.eos.configurador

import android.app.Activity
import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.syredor.eos.__nucleo.ParamAutenticacion
import com.syredor.eos.__nucleo.Pet

class CnfPet(
    var completo: Boolean = false,
    var ipSrv: String = "",
    var aut: ParamAutenticacion? = null
) {

    fun Guardar(contexto: Activity) {
        val prefs = contexto.getSharedPreferences(nom_arch_config, Activity.MODE_PRIVATE)

        val editor = prefs.edit()

        // Jackson serializes every property, aut included, so renaming a property changes the
        // saved JSON.
        editor.putString("cnf", jacksonObjectMapper().writeValueAsString(this))

        // commit writes synchronously, so a Cargar made right after sees the new value.
        editor.commit()
    }

    /**
     * The port is a parameter, so the same settings can be used with either PUERTO_E or PUERTO_R.
     */
    fun ObtPet(puerto: Int): Pet {
        return Pet(ipSrv, puerto, aut)
    }

    companion object {

        const val PUERTO_E: Int = 6149
        const val PUERTO_R: Int = 9416

        fun Cargar(contexto: Context): CnfPet {
            val prefs = contexto.getSharedPreferences(nom_arch_config, Activity.MODE_PRIVATE)
            // With nothing saved, a default CnfPet is returned, with completo false.
            val cnf_json = prefs.getString("cnf", null) ?: return CnfPet()

            // If the stored text is not valid JSON for CnfPet, readValue throws, and Cargar does
            // not catch it.
            val cnf = jacksonObjectMapper().readValue<CnfPet>(cnf_json, object : TypeReference<CnfPet>() {})

            return cnf
        }

        fun Borrar(contexto: Activity) {
            val prefs = contexto.getSharedPreferences(nom_arch_config, Activity.MODE_PRIVATE)

            val editor = prefs.edit()

            // Clears every key in the file, not only "cnf", so a later Cargar returns defaults.
            editor.clear()

            editor.commit()
        }

        const val nom_arch_config = "pandora"
    }
}
