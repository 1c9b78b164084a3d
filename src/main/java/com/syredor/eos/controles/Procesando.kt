/*
 * Wraps a modal progress dialog for an activity: iniciar builds it and shows msg, and terminar
 * dismisses it.
 */
package com.syredor.eos.controles

import android.app.Activity
import android.view.KeyEvent
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.syredor.eos.R

class Procesando(val actividad: Activity, val msg: String) {

    private var alerta: AlertDialog? = null

    fun iniciar() {
        val dialogo = AlertDialog.Builder(actividad).setView(R.layout.controles_procesando).create().apply {
            setCanceledOnTouchOutside(false)
            // Swallow the back key so the dialog cannot be dismissed
            setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }
        dialogo.show()
        // The dialog's views exist only after show, so msg is set afterwards, and nothing is set
        // if R.id.texto is absent.
        dialogo.findViewById<TextView>(R.id.texto)?.text = msg
        alerta = dialogo
    }

    fun terminar() {
        // Does nothing before iniciar; after two iniciar calls only the latest dialog is
        // dismissed.
        alerta?.dismiss()
    }


}
