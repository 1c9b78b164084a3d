/*
 * Records one payment against the account in id_c, either entered by hand or run through an
 * external payment integration. onCreate reads the account, payment type and pending balance from
 * the intent, converts the balance into the payment type's currency, and picks which controls to
 * show: an accept button for manual payments, three fixed buttons for one integration, or one
 * button per pinpad fetched from the server. Text watchers keep the received amount, tip amount,
 * tip percentage and total in step through calcular(), using focus to decide which tip field
 * leads. Each submit path calls the server through Main.zirel, sets RESULT_OK and finishes; errors
 * go to Main.main.Err and leave the screen open.
 */
package com.syredor.eos.paneles.ventas.cuenta.pagos

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.textfield.TextInputLayout
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta
import com.syredor.eos.controles.Procesando
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Logico : AppCompatActivity() {
    lateinit var id_c : String
    lateinit var tipopago : TipoPago
    /**
     * Pending balance in the payment type's currency, rounded to two decimals in onCreate.
     */
    private var pendiente : Double = 0.0

    /**
     * Any parse failure, including an empty field or a missing EditText (whose text becomes the
     * string "null"), yields 0.0, so callers never see an exception.
     */
    fun monto(): Double {
        try {
            return findViewById<TextInputLayout>(R.id.campo_recibido).editText?.text.toString().toDouble()
        }
        catch (_: Exception) {}
        return 0.0
    }
    fun propina_monto(): Double {
        try {
            return findViewById<TextInputLayout>(R.id.campo_propina_monto).editText?.text.toString().toDouble()
        }
        catch (_: Exception) {}
        return 0.0
    }
    /**
     * Same fallback to 0.0 as monto(). The value is a percentage, so 10 means ten percent.
     */
    private fun propina_porc(): Double {
        try {
            return findViewById<TextInputLayout>(R.id.campo_propina_porcentaje).editText?.text.toString().toDouble()
        }
        catch (_: Exception) {}
        return 0.0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.paneles_ventas_cuenta_pagos_logico_activity)

        // Both extras are required: a missing id throws here, and a missing payment type fails the
        // cast on the next line.
        id_c = intent.getStringExtra("id_c")!!
        tipopago = intent.getSerializableExtra(ARG_TIPOPAGO) as TipoPago
        // Rounded to cents after conversion. For example, 250.0 pending at a rate of 17.5 gives
        // 14.2857, times 100 rounds to 1429, and 1429 / 100.0 gives 14.29.
        pendiente = Math.round(intent.getDoubleExtra(ARG_PENDIENTE, 0.0) / tipopago.tipo_cambio_tip_pag * 100.0) / 100.0

        findViewById<TextView>(R.id.txt_titulo).text = "${tipopago.nom_tip_pag} (${tipopago.moneda_tip_pag})"

        // A rate of exactly 1.0 hides the exchange panel and shows the balance without a currency
        // suffix.
        if(tipopago.tipo_cambio_tip_pag == 1.0)
        {
            findViewById<LinearLayout>(R.id.ll_tipo_de_cambio).visibility = View.GONE
            findViewById<TextView>(R.id.txt_pendiente).text = pendiente.toString()
        } else {
            findViewById<TextView>(R.id.txt_tipo_de_cambio).text = "1 ${tipopago.moneda_tip_pag} = ${tipopago.tipo_cambio_tip_pag} MXN"
            findViewById<TextView>(R.id.txt_pendiente).text = "$pendiente ${tipopago.moneda_tip_pag}"
        }

        // A blank appag_tip_pag means a manual payment, where the reference field stays visible
        // and only the accept button submits.
        if(tipopago.appag_tip_pag.isBlank())
        {
            findViewById<Button>(R.id.btn_aceptar).visibility = View.VISIBLE
        }
        else{
            // Integration payments take no typed reference, and the pinpad path sends an empty
            // one.
            findViewById<TextInputLayout>(R.id.campo_referencia).visibility = View.GONE
            if(tipopago.appag_tip_pag == ID_INTGR_3GUY4TVMP)
            {
                findViewById<Button>(R.id.btn_mp_qrfijo).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_mp_qrdinamico).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_mp_leerqr).visibility = View.VISIBLE
            }
            else{
                try {
                    // This request runs synchronously inside onCreate. If it or the parsing fails,
                    // the error is reported, no pinpad buttons are added, and the rest of the
                    // setup still runs.
                    var respuesta = Main.zirel!!.Solicitar("ventas.pagos.listapinpads", tipopago.appag_tip_pag)
                    if (!respuesta.ok)
                        throw MensajeAlerta(respuesta.c)
                    val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    val lista : List<PinPad> = mapper.readValue(respuesta.c)

                    for(trm in lista)
                    {
                        val ll = findViewById<LinearLayout>(R.id.ll_pinpads)
                        val btn = Button(ContextThemeWrapper(this, R.style.btn_base), null, R.style.btn_base)
                        btn.text = trm.nom_trm

                        btn.setOnClickListener {
                            val procesando = Procesando(this, getString(R.string.esperando_a) + " ${trm.nom_trm}")
                            procesando.iniciar()
                            lifecycleScope.launch(Dispatchers.IO)
                            {
                                // Set before finish(), which hands back the result set so far.
                                // Both success and failure return RESULT_OK.
                                setResult(RESULT_OK)
                                try {
                                    // monto() and propina_monto() are read when the button is
                                    // pressed, so the request uses the amounts on screen at that
                                    // moment, with an empty reference and this terminal's id_trm.
                                    val m = procesarPinPad(RegistrarPago(id_c, tipopago.id_tip_pag, monto(), propina_monto(), "", "", trm.id_trm))
                                    withContext(Dispatchers.Main)
                                    {
                                        // Toast must be shown on the main thread, so the message
                                        // returned by the pinpad is posted there from the IO
                                        // coroutine.
                                        Toast.makeText(this@Logico, m, Toast.LENGTH_LONG).show()
                                    }
                                    finish()
                                }
                                catch (e: Exception)
                                {
                                    // On failure the activity is not finished, so the user can
                                    // retry or pick another terminal.
                                    Main.main.Err(e)
                                }

                                // Skips closing the progress indicator once the activity has been
                                // destroyed.
                                if (!this@Logico.isDestroyed)
                                    procesando.terminar()
                            }
                        }
                        ll.addView(btn)
                    }
                }
                catch (e: Exception)
                {
                    Main.main.Err(e)
                }
            }
        }

        // Runs once before the watchers are attached, so the initial total is shown without
        // triggering any of them.
        calcular()
        findViewById<TextInputLayout>(R.id.campo_recibido).editText?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                calcular()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<TextInputLayout>(R.id.campo_propina_monto).editText?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only a tip typed by the user recalculates the percentage, e.g. 15 / 100 * 100 =
                // 15.0. Otherwise every update made by calcular() would rewrite the percentage,
                // and that change would trigger calcular() again. With no amount received there
                // is no percentage to give.
                if(findViewById<TextInputLayout>(R.id.campo_propina_monto).editText?.isFocused == true && monto() != 0.0)
                    findViewById<TextInputLayout>(R.id.campo_propina_porcentaje).editText?.setText((propina_monto()/monto()*100.0).toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // A changed percentage recalculates the tip amount (unless the tip field has focus) and
        // the total.
        findViewById<TextInputLayout>(R.id.campo_propina_porcentaje).editText?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                calcular()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<Button>(R.id.btn_exacto).setOnClickListener {
            // Focus moves to the received field first, so the tip field is not focused and
            // calcular() rederives the tip from the percentage.
            findViewById<TextInputLayout>(R.id.campo_recibido).editText?.requestFocus()
            findViewById<TextInputLayout>(R.id.campo_recibido).editText?.setText(pendiente.toString())
        }
        findViewById<Button>(R.id.btn_redondear).setOnClickListener {
            // Focus goes to the tip field first, so its watcher recalculates the percentage from
            // the rounded tip and calcular() leaves the tip alone. For example, 23.55 becomes 24.
            findViewById<TextInputLayout>(R.id.campo_propina_monto).editText?.requestFocus()
            findViewById<TextInputLayout>(R.id.campo_propina_monto).editText?.setText(Math.round(propina_monto()).toString())
        }

        findViewById<Button>(R.id.btn_aceptar).setOnClickListener {
            try {
                // The reference is taken from the field and the terminal id is 0, because no
                // pinpad is involved.
                var respuesta = Main.zirel!!.Solicitar("ventas.pagos.registrarpagomanual", RegistrarPago(id_c, tipopago.id_tip_pag, monto(), propina_monto(), findViewById<TextInputLayout>(R.id.campo_referencia).editText?.text.toString(), "", 0))
                if (!respuesta.ok)
                    throw MensajeAlerta(respuesta.c)
                val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                // The value is discarded. Parsing only checks that the body is a JSON string, and
                // a failure lands in the catch below.
                mapper.readValue<String>(respuesta.c)
                setResult(RESULT_OK)
                finish()
            }
            catch (e: Exception)
            {
                Main.main.Err(e)
            }
        }
    }

    fun calcular()
    {
        // If there is no EditText, null == false is false, so the tip is left untouched.
        if(findViewById<TextInputLayout>(R.id.campo_propina_monto).editText?.isFocused == false)
        {
            // Tip is percentage times amount, rounded to cents. For example, 10 times 235.5 rounds
            // to 2355, giving 23.55.
            findViewById<TextInputLayout>(R.id.campo_propina_monto).editText?.setText((Math.round(propina_porc() * monto()) / 100.0).toString())
        }
        findViewById<TextView>(R.id.txt_total).text = (monto() + propina_monto()).toString()
    }

    /**
     * Blocks with network calls and Thread.sleep, so it is run only from the IO coroutine. It
     * returns the first status other than "esperando" as the message to show.
     */
    fun procesarPinPad(intento_pago: RegistrarPago) : String
    {
        var respuesta = Main.zirel!!.Solicitar("ventas.pagos.intentarpinpad", intento_pago)
        if (!respuesta.ok)
            throw MensajeAlerta(respuesta.c)
        var mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Like the manual path, this only checks that the start response is a JSON string before
        // polling begins.
        mapper.readValue<String>(respuesta.c)
        // Consulta el estado del pinpad cada segundo hasta que deje de estar "esperando"
        for(i in 0..300)
        {
            // Each poll uses intento_pago.id_dips_ejecutor. A failed request aborts the wait at
            // once with that error.
            respuesta = Main.zirel!!.Solicitar("ventas.pagos.statuspinpad", intento_pago.id_dips_ejecutor)
            if (!respuesta.ok)
                throw MensajeAlerta(respuesta.c)
            mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            val result : String = mapper.readValue(respuesta.c)
            if(result != "esperando")
                return result

            Thread.sleep(1000)
        }
        // Reached after all 301 polls (0..300 inclusive) report "esperando". The caller reports
        // this through Main.main.Err.
        throw MensajeAlerta(getString(R.string.tiempo_agotado_sin_respuesta))
    }
}
