/*
 * Records a payment for an account in one payment type. onCreate reads the account id, the
 * TipoPago and the pending amount from the intent. It converts the pending amount into that type's
 * currency and fills the title, the exchange-rate row and the pending label. The exact button
 * copies the converted amount into the received field. The accept button sends the received amount
 * through Main.zirel and, on success, closes with RESULT_OK.
 */
package com.syredor.eos.paneles.ventas.cuenta.pagos

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.material.textfield.TextInputLayout
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta

class Fisico : AppCompatActivity() {
    /** Datos recibidos */
    private lateinit var id_c:String
    private lateinit var tipopago: TipoPago
    private var pendiente = 0.0



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paneles_ventas_cuenta_pagos_fisico_activity)
        id_c = intent.getStringExtra("id_c")!!
        tipopago = intent.getSerializableExtra(ARG_TIPOPAGO) as TipoPago
        val pendienteMXN = intent.getDoubleExtra(ARG_PENDIENTE, 0.0)
        // Divides by the exchange rate and rounds to two decimals, e.g. 250.0 / 17.0 = 14.7058… →
        // round(1470.58) = 1471 → 14.71.
        pendiente = Math.round(pendienteMXN/tipopago.tipo_cambio_tip_pag*100.0)/100.0

        /** Formatear pantalla a partir del tipo de pago */
        findViewById<TextView>(R.id.txt_titulo).text = "${tipopago.nom_tip_pag} (${tipopago.moneda_tip_pag})"
        // Only an exact rate of 1.0 hides the exchange-rate row and shows the bare amount.
        if (tipopago.tipo_cambio_tip_pag == 1.0) {            // Si no hay conversion que mostrar
            findViewById<LinearLayout>(R.id.ll_tipo_de_cambio).visibility = LinearLayout.GONE
            findViewById<TextView>(R.id.txt_pendiente).text = pendiente.toString()
        } else {                                              // Si tiene conversion que mostrar
            findViewById<TextView>(R.id.txt_tipo_de_cambio).text = "1 ${tipopago.moneda_tip_pag} = ${tipopago.tipo_cambio_tip_pag} MXN"
            findViewById<TextView>(R.id.txt_pendiente).text = "${pendiente} ${tipopago.moneda_tip_pag}"
        }

        /** Listener de botones */
        findViewById<Button>(R.id.btn_exacto).setOnClickListener {                       // Boton de exacto
            findViewById<TextInputLayout>(R.id.campo_recibido).editText?.setText(pendiente.toString())
        }
        findViewById<Button>(R.id.btn_aceptar).setOnClickListener {                      // Boton de aceptar (OK)
            var recibido = 0.0
            // Empty or non-numeric input leaves recibido at 0.0, and that value is still
            // submitted.
            try { recibido = findViewById<TextInputLayout>(R.id.campo_recibido).editText?.text.toString().toDouble() } catch (_:Exception) {}
            try {
                val pago = RegistrarPago(id_c, tipopago.id_tip_pag, recibido, 0.0, "", "", 0)
                val r = Main.zirel!!.Solicitar("ventas.pagos.registrarpagomanual", pago)
                // A failed request throws here, so the catch below reports r.c and the screen
                // stays open.
                if (!r.ok) throw MensajeAlerta(r.c)
                // The reply must parse as a JSON string; its value is discarded, but a parse error
                // skips setResult and finish.
                jacksonObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(r.c, object : TypeReference<String>() {})
                setResult(RESULT_OK)
                finish()

            } catch (e:Exception) { Main.main.Err(e) }
        }
    }
}
