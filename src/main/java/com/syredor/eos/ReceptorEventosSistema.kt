/*
 * Logs each broadcast it receives and, when the action is boot completion, starts the SegundoPlano
 * service; a null context or intent is ignored, and any other action is only logged.
 */
package com.syredor.eos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ReceptorEventosSistema : BroadcastReceiver() {
    companion object {
        const val TAG_DEBUG = "EOSEventoSistema"
    }

    override fun onReceive(contexto: Context?, intento: Intent?) {
        if (contexto != null && intento != null) {
            Log.d(TAG_DEBUG, "Se recibio ${intento.action}")
            when (intento.action) {
                Intent.ACTION_BOOT_COMPLETED -> {
                    SegundoPlano.encender(contexto)
                }
            }
        }
    }
}
