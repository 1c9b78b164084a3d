/*
 * Runs one card charge through an external payment app and then records the outcome with the
 * backend. onCreate reads an InfoPago from the intent, builds a sale intent keyed by id_cp and
 * registers a result callback. It launches that intent only when there is no saved state. The
 * callback turns the response into ok and mensaje, shows the message, and sends
 * ParmsRegistrarPagoPinpad through Main.zirel. The companion's reference to the latest instance,
 * together with the saved procesando flag, keeps the same id_cp from being charged twice across
 * recreations.
 */
package com.syredor.eos.extras

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.rentetor.libs.integration.BPIntentBuilder
import com.rentetor.libs.integration.BPPaymentResponse
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta
import java.io.Serializable
import java.math.BigDecimal

/**
 * Intent extra key under which the caller must put a Serializable InfoPago; onCreate casts it
 * unchecked, so a missing or differently typed extra throws there.
 */
const val ARG_INFOPAGO = "INFOPAGO"

class PagoRenteTor : AppCompatActivity() {

    /**
     * Serializable so it can travel as an intent extra; venta and propina stay separate here but
     * are summed for the charge.
     */
    data class InfoPago(
        val UserToken: String,
        val DeviceToken: String,
        val id_c: String,
        val id_cp: String,
        val id_crt: String,
        val id_tip_pag: Int,
        val id_trm_ordenante: Int,
        val id_usu_ordenante: Int,

        val venta: BigDecimal,
        val propina: BigDecimal,


        ): Serializable
    /**
     * ok only ever turns true, on an approved result; procesando starts true and drops to false
     * once any outcome is settled or the screen is destroyed; mensaje is the text shown to the
     * user.
     */
    var ok = false
    var procesando = true
    var mensaje = ""

    companion object {
        /**
         * Set in onCreate before the intent is built, whether this instance charges or shows "Ya
         * utilizado"; id_cp_de_actividad returns "" while it is still null.
         */
        var actividad : PagoRenteTor? = null
        fun id_cp_de_actividad() :String {

            if ( actividad == null )
                return ""
            else
                return actividad!!.infopago.id_cp
        }
    }

    /**
     * Assigned first in onCreate and read by the callback and onDestroy.
     */
    lateinit var infopago : InfoPago
    /**
     * Payload for "ventas.pagos.registrarpagopinpad"; monto carries venta alone, unlike the summed
     * amount that is charged.
     */
    data class ParmsRegistrarPagoPinpad(

        val id_c : String,
        val id_cp : String,
        val id_crt: String,

        val id_tip_pag: Int,

        val monto: BigDecimal,
        val propina : BigDecimal,

        val referencia : String,

        val id_trm_ordenante: Int,
        val id_usu_ordenante: Int,

        val es_aprobado: Boolean,
        val trama_json: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.extras_pagobillpocket_activity)
        infopago = intent.getSerializableExtra(ARG_INFOPAGO) as InfoPago
        findViewById<Button>( R.id.btn_terminar ).setOnClickListener{ finish() }

        Log.d("EOS", "HOLAAAAAAAAAAA: "+ infopago.id_cp)
        Log.d("EOS", "      ANTERIOR: "+ id_cp_de_actividad() )


        /**
         * The same id_cp as the previous instance means this charge was already launched, so the
         * terminal is not started a second time. A screen that Android rebuilds (rotation, or
         * reclaimed in the background) never starts it again: if it was still waiting, it only
         * registers the callback below, which then receives the terminal's result.
         */
        val esperaba = savedInstanceState?.getBoolean("procesando")
        if( esperaba == false || ( esperaba == null && id_cp_de_actividad()==infopago.id_cp ) ) {
            findViewById<TextView>(R.id.txt).text = "Ya utilizado"
            procesando = false
            // The reused screen also becomes the reference instance, so a further launch with this
            // id_cp is rejected as well.
            actividad = this
            return
        }

        actividad = this

        try {


            // Charges the sum, e.g. venta 100.00 plus propina 15.00 gives 115.00; id_cp is the
            // identifier, and the mail and printer options are turned off.
            val intent =
                BPIntentBuilder()
                .setAction(BPIntentBuilder.INTEGRATION_ACTION_RENTETOR)
                .setTransactionType(BPIntentBuilder.TRANSACTION_TYPE_SALE)
                .setAmount( infopago.venta.add(infopago.propina) )
                .setIdentifier(infopago.id_cp)
                .setUserToken( infopago.UserToken )
                .setDeviceToken( infopago.DeviceToken )
                .setSkipSendMailOption( true )
                .setHidePrinterOption( true )
                .build()

            // Registered in onCreate because the activity result API needs registration before the
            // activity starts; launch happens only when esperaba is null.
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->

                if( result.data == null  ) {
                    // Keeps any message already set instead of overwriting it.
                    if(mensaje.isBlank())
                        mensaje = "Sin respuesta de Rentetor"

                    procesando = false

                } else {
                    try {
                        // Obtener objeto de respuesta
                        val payResponse = BPPaymentResponse.parseResult(result.data)


                        // Only an approved result counts; es_aprobado below uses the same test.
                        if (payResponse.transactionResult == BPPaymentResponse.TRANSACTION_RESULT_APPROVED) {

                            // The approved text keeps its default colour; only declines and errors
                            // turn red.
                            this.ok = true
                            this.mensaje = "Aprobada"


                        } else {
                            /*
                             * status info indica el motivo de falla de la transaccion
                             */
                            this.mensaje = payResponse.statusInfo ?:"Sin motivo de declinación"
                            findViewById<TextView>(R.id.txt).setTextColor( Color.parseColor("#CC0000") )
                        }

                        findViewById<TextView>(R.id.txt).text = mensaje

                        // Sent for approved and declined results alike; es_aprobado tells them
                        // apart, trama_json holds the full response serialized by Jackson, and
                        // referencia is the card number or "".
                        val respuesta = Main.zirel!!.Solicitar("ventas.pagos.registrarpagopinpad", ParmsRegistrarPagoPinpad(

                            id_c = infopago.id_c,
                            id_cp = infopago.id_cp,
                            id_crt = infopago.id_crt,
                            id_tip_pag = infopago.id_tip_pag,

                            monto = infopago.venta,
                            propina = infopago.propina,

                            referencia = payResponse.cardNumber ?:"",

                            id_trm_ordenante = infopago.id_trm_ordenante,
                            id_usu_ordenante = infopago.id_usu_ordenante,

                            es_aprobado = payResponse.transactionResult == BPPaymentResponse.TRANSACTION_RESULT_APPROVED,
                            trama_json = jacksonObjectMapper().writeValueAsString(payResponse)

                        ))


                        // A failed request turns its content c into a MensajeAlerta that is caught
                        // below, while ok stays true for an approved charge.
                        if( !respuesta.ok )
                            throw MensajeAlerta( respuesta.c )

                        // The parsed value is discarded; content that does not read as a JSON
                        // string throws into the catch below.
                        jacksonObjectMapper()
                            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                            .readValue<String>( respuesta.c, object : TypeReference<String>() {} )

                    }catch (e: Exception) {
                        // Replaces the "Aprobada" or decline text, so the screen shows the
                        // registration error instead.
                        this.mensaje = e.toString()
                        findViewById<TextView>(R.id.txt).text = mensaje
                        findViewById<TextView>(R.id.txt).setTextColor( Color.parseColor("#CC0000") )

                    }

                    // Runs after success or a caught failure, so a later save stores false and a
                    // rebuild shows "Ya utilizado" instead of waiting.
                    procesando = false
                }
            }.apply { if( esperaba == null ) launch(intent) }

        } catch (e: Exception) {
            // Covers failures while building, registering or launching; procesando becomes false
            // and the error is shown in red.
            this.mensaje = e.message?:"---------"
            procesando = false
            findViewById<TextView>(R.id.txt).text = mensaje
            findViewById<TextView>(R.id.txt).setTextColor( Color.parseColor("#CC0000") )
        }


    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this as esperaba: true means the charge is still outstanding, false means
        // it has finished.
        outState.putBoolean("procesando", procesando)
    }

    override fun onDestroy() {
        Log.d("EOS", "ADIOSSSSSSSSSS: "+ infopago.id_cp)

        // Gives the outcome a message even when no result arrived before destruction.
        if( mensaje.isBlank() )
            mensaje = "App finalizada antes de tiempo"

        procesando = false
        super.onDestroy()
    }
}
