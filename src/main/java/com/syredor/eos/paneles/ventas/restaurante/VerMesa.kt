/*
 * Shows the accounts of one table, received as an InfoMesa intent extra. onCreate asks the server
 * for the open accounts of the table's id_ms_final. If there are none, it shows NuevaCuentaMesa in
 * R.id.contenedor; otherwise it shows PilaDeCuentas. Both fragments get the table as ARG_INFOMESA.
 * Fragment results then drive the flow: a created account swaps in the account stack, and an
 * emptied stack closes the activity. On destroy, a "vistaexclusiva_limpiar" request is sent and
 * any failure is ignored.
 */
package com.syredor.eos.paneles.ventas.restaurante

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta
import com.syredor.eos.paneles.ventas.ARG_INFOMESA
import com.syredor.eos.paneles.ventas.CuentaInfo
import com.syredor.eos.paneles.ventas.KEY_RESPUESTA_PILA_VACIA
import com.syredor.eos.paneles.ventas.PilaDeCuentas

class VerMesa : AppCompatActivity() {

    /**
     * Read once in onCreate and handed to each child fragment as its argument.
     */
    private var mesa : InfoMesa? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.paneles_ventas_restaurante_vermesa_activity)

        try
        {
            // A missing or wrongly typed extra throws here and falls to the catch, so no fragment
            // is placed in the container.
            this.mesa = intent.getSerializableExtra(ARG_INFOMESA) as InfoMesa

            val zirel = Main.zirel!!
            val respuesta = zirel.Solicitar("ventas.cuentasabiertas_mesa", this.mesa!!.id_ms_final)

            if(!respuesta.ok) throw MensajeAlerta(respuesta.c)

            // Only whether the list is empty is used; the parsed accounts themselves are
            // discarded.
            if(jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(respuesta.c, object : TypeReference<List<CuentaInfo>>() {}).isEmpty()) {
                this.supportFragmentManager.beginTransaction().apply {
                    val nuevaCuenta = NuevaCuentaMesa()
                    val bundle = Bundle()

                    bundle.putSerializable(ARG_INFOMESA, this@VerMesa.mesa)

                    nuevaCuenta.arguments = bundle

                    this.replace(R.id.contenedor, nuevaCuenta)

                    commit()
                }
            } else this.cargarPila()
        }
        catch (e : Exception)
        {
            Main.main.Err(e)
        }

        // Registered outside the try, so the listeners exist even if the initial load failed; they
        // are tied to this activity's lifecycle.
        this.supportFragmentManager.apply {
            // Registrar receptor de resultados
            setFragmentResultListener(KEY_NUEVACUENTACREADA, this@VerMesa) { _, _ ->
                try
                {
                    // Reached after NuevaCuentaMesa reports a new account, replacing it with the
                    // account stack.
                    this@VerMesa.cargarPila()
                }
                catch (e : Exception)
                {
                    Main.main.Err(e)
                }
            }

            setFragmentResultListener(KEY_RESPUESTA_PILA_VACIA, this@VerMesa) { _, _ ->
                try
                {
                    // The account stack reports that it has become empty.
                    this@VerMesa.finish() // Cerrar esta actividad
                }
                catch (e : Exception)
                {
                    Main.main.Err(e)
                }
            }
        }
    }

    private fun cargarPila()
    {
        // Uses replace rather than add, so the container holds a single fragment whichever branch
        // ran before.
        this.supportFragmentManager.beginTransaction().apply {
            val cuentas = PilaDeCuentas()
            val bundle = Bundle()

            bundle.putSerializable(ARG_INFOMESA, this@VerMesa.mesa)

            cuentas.arguments = bundle

            this.replace(R.id.contenedor, cuentas)

            this.commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        try
        {
            val zirel = Main.zirel!!
            // Runs on every destroy of this activity.
            val respuesta = zirel.Solicitar("vistaexclusiva_limpiar", null)

            if(!respuesta.ok) throw MensajeAlerta(respuesta.c)

            // The reply is parsed as a string only to check it is well-formed; its value is
            // unused.
            jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(respuesta.c, object : TypeReference<String>() {})
        }
        catch (e : Exception)
        {
            // Los errores al cerrar se ignoran
        }
    }
}
