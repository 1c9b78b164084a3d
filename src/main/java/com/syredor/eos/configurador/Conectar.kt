/*
 * Startup screen that keeps sending a "prueba" request through Main.zirel until one succeeds or
 * the activity finishes, then calls Main.main.CirculoCompleto. It registers itself in
 * Main.pant_conectar. The retry loop runs on a plain Thread and touches views only through
 * runOnUiThread. The configuration button asks for confirmation, clears the saved settings with
 * CnfPet.Borrar and restarts through Main.main.Iniciar.
 */
package com.syredor.eos.configurador

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta

class Conectar : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.configurador_conectar_activity)

        Main.pant_conectar = this

        // The attempts run on their own thread, so onCreate returns at once and the button below
        // is still wired.
        Intentar()

        val btn_config = findViewById<Button>(R.id.configurador_conectar_btn_config)

        btn_config.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("¿Desea volver a configurar el POS?\n\nSe perderá la configuración actual.")
                .setPositiveButton("Si") { dialogInterface, _ ->
                    CnfPet.Borrar(this)

                    // The saved settings are already cleared when Iniciar runs.
                    Main.main.Iniciar()

                    finish()

                    dialogInterface.cancel()
                }
                .setNegativeButton("No") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .create()
                .show()
        }
    }

    fun Intentar() {
        Thread {
            // Each pass does one of three things. If zirel is null, it waits 1 s and checks again.
            // On any exception, it shows the message and waits 5 s. On success, it returns from
            // the thread. Looping stops once isFinishing is true.
            do {
                try {
                    if (Main.zirel != null) {
                        runOnUiThread {
                            val et_debug = findViewById<TextView>(R.id.configurador_conectar_titulo)
                            et_debug.text = "${Main.zirel!!.aut!!.tp}(${Main.zirel!!.aut!!.id}) conectando con el servidor..."
                        }

                        // A blocking call on this worker thread. A response with ok false becomes
                        // a MensajeAlerta carrying c, so the catch below shows that text.
                        val res = Main.zirel!!.Solicitar("prueba", null)

                        if (!res.ok)
                            throw MensajeAlerta(res.c)

                        // La respuesta debe ser una cadena JSON válida
                        jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(res.c, object : TypeReference<String>() {})

                        runOnUiThread {
                            val et_debug = findViewById<TextView>(R.id.configurador_conectar_titulo)
                            et_debug.text = "Cargando..."
                        }

                        // Called from the worker thread, not the UI thread.
                        Main.main.CirculoCompleto()

                        // Ends the thread so no more attempts run after a success.
                        return@Thread

                    } else
                        Thread.sleep(1000)

                } catch (ex: Exception) {
                    runOnUiThread {
                        val lay_error = findViewById<LinearLayout>(R.id.configurador_conectar_lay_err)
                        // Nothing here hides the error layout again, so it stays visible during
                        // later attempts.
                        lay_error.visibility = LinearLayout.VISIBLE
                        val txt_error = findViewById<TextView>(R.id.configurador_conectar_error_txt)
                        txt_error.text = "${ex.message}\n\nReintentando..."
                    }

                    Thread.sleep(5000)
                }
            } while (!isFinishing)
        }.start()
    }
}
