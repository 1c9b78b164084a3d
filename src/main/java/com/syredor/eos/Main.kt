/*
 * Main is the hub between the setup, connect, login and menu screens, and it keeps shared state
 * for them in its companion. Its constructor stores itself in the companion, so any code can reach
 * the latest Main. onCreate asks for two system exemptions and then calls Iniciar. Iniciar opens
 * Conectar or Inicio1, depending on whether the saved configuration is complete. CirculoCompleto
 * loads the general variables and sales menu through zirel, then Salir ends the session and opens
 * Entrar. Entrar(info) stores the session that Perm reads, and errors are shown as toasts that may
 * restart the flow through Iniciar.
 */
package com.syredor.eos

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.syredor.eos.__nucleo.MensajeAlerta
import com.syredor.eos.__nucleo.Pet
import com.syredor.eos.configurador.CnfPet
import com.syredor.eos.configurador.Conectar
import com.syredor.eos.configurador.Inicio1
import com.syredor.eos.controles.ARG_MSG
import com.syredor.eos.controles.MensajeForte
import com.syredor.eos.paneles.Entrar
import com.syredor.eos.paneles.Menu
import com.syredor.eos.paneles.ventas.cuenta.BtnMenu

class Main : AppCompatActivity() {
    @SuppressLint("StaticFieldLeak")
    companion object {
        const val TAG_DEBUG = "EOS"

        /**
         * Passed as the first ParamAutenticacion argument when a Pet is built.
         */
        const val TIPO_DISP = "Pos"

        /** Pet a EOS (Conexion normal)*/
        var zirel: Pet? = null

        /** Pet a EOS (Conexion para relacionarse con el servicio en segundo plano)*/
        var zirel_r: Pet? = null
        /**
         * Assigned in init; reading it before any Main has been constructed throws.
         */
        lateinit var main: Main
        /**
         * Err treats null here as "no Main exists yet" and falls back to restarting Conectar.
         */
        var mainParaSegundoPlano: Main? = null

        /**
         * Must be set before CirculoCompleto runs; that method sets it back to null once the menus
         * are loaded.
         */
        var pant_conectar: Conectar? = null

        /**
         * With no Main, it starts Conectar from the given context; otherwise it hands the
         * exception to the live instance, which shows it and may restart.
         */
        fun Err(contexto: Context, ex: Exception) {
            if (mainParaSegundoPlano == null) {
                contexto.startActivity(
                    Intent(
                        contexto,
                        Conectar::class.java
                    ).apply {
                        // NEW_TASK is needed when the context is not an Activity; CLEAR_TASK drops
                        // the existing task so Conectar is the only screen left.
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                )
            } else
                main.Err(ex)
        }
    }

    /**
     * Runs on every construction, so both companion fields always point to the most recently
     * created Main.
     */
    init {
        main = this
        mainParaSegundoPlano = this
    }

    fun Err(ex: Exception) {
        // Posted to the UI thread because callers such as CirculoCompleto run on the thread that
        // makes the blocking requests, and toasts must be shown from the main thread.
        runOnUiThread {
            // Alert messages are only shown; any other exception also restarts the flow through
            // Iniciar.
            if (ex is MensajeAlerta) {
                Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
            } else if (ex.message == null) {
                Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show()
                Iniciar()
            } else {
                Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
                Iniciar()

            }
        }
    }

    var vars_gen: VarGen = VarGen()

    /**
     * Stays null until Entrar sets it, and Salir clears it again; Perm needs it to be non-null.
     */
    var infoSes: InfoAut? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //<editor-fold desc="Verificar: Para que aparezca fuera de la interfaz.">

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Both system screens can open one after the other, and Iniciar runs without waiting for
        // the user's choice in them.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }

        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }

        // </editor-fold>

        Iniciar()
    }

    /**
     * Filled by CirculoCompleto from the ventas.menu.obtener response.
     */
    var VentasMenu: List<BtnMenu>? = null

    fun Iniciar() {
        // When completo is true, the background service is started and Conectar opens; otherwise
        // the service is stopped and setup starts at Inicio1.
        if (CnfPet.Cargar(this).completo) {
            // A failure in either step is only shown as a toast, so the flow stays on the current
            // screen.
            try {
                //<editor-fold desc="Activación Servicio">
                SegundoPlano.encender(this)
                //</editor-fold>

                //<editor-fold desc="Pantalla Conectar">
                startActivity(
                    Intent(
                        this,
                        Conectar::class.java
                    ).apply {
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                )
                //</editor-fold>
            } catch (ex: Exception) {
                //<editor-fold desc="Error">
                Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
                //</editor-fold>
            }
        } else {
            //<editor-fold desc="Pantalla Configuración (Inicicar ejecución)">

            //Desabilitar servicios
            SegundoPlano.apagar(this)

            //Redirigir a pantalla principal
            startActivity(
                Intent(
                    this,
                    Inicio1::class.java
                ).apply {
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
            )

            // </editor-fold>
        }
    }

    /**
     * Runs three requests in order: vars_gen, ventas.menu.obtener, then Salir. A response with ok
     * false throws MensajeAlerta carrying its body and stops the rest. zirel and pant_conectar
     * must be set first.
     */
    fun CirculoCompleto() {
        // Kept here because pant_conectar is cleared below, possibly before these updates run.
        val pantalla = pant_conectar!!
        // The title updates are posted to the UI thread, while the Solicitar calls below run on
        // the caller's thread.
        runOnUiThread {
            pantalla.findViewById<TextView>(R.id.configurador_conectar_titulo).text =
                "Cargando variables..."
        }

        val respuesta1 = zirel!!.Solicitar("vars_gen", null)
        if (!respuesta1.ok) throw MensajeAlerta(respuesta1.c)
        // Unknown properties are ignored, so extra fields from the server do not make parsing
        // fail; the target type VarGen is inferred from the property.
        vars_gen = jacksonObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readValue(respuesta1.c)

        runOnUiThread {
            pantalla.findViewById<TextView>(R.id.configurador_conectar_titulo).text =
                "Cargando menús..."
        }

        val respuesta2 = zirel!!.Solicitar("ventas.menu.obtener", null)
        if (!respuesta2.ok) throw MensajeAlerta(respuesta2.c)
        VentasMenu = jacksonObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readValue(respuesta2.c)

        // Cleared before Salir, so an exception thrown there still leaves the field null.
        pant_conectar = null

        Salir()
    }

    fun Salir() {
        val respuesta = zirel!!.Solicitar("salir", null)
        if (!respuesta.ok) throw MensajeAlerta(respuesta.c)
        // The parsed Int is discarded; a body that is not an integer makes readValue throw before
        // infoSes is cleared.
        jacksonObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readValue<Int>(respuesta.c)
        infoSes = null

        startActivity(
            Intent(
                this@Main,
                Entrar::class.java
            ).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        )
    }

    fun Entrar(info: InfoAut) {
        // Stored before Menu opens, so the Perm checks made by Menu have a session to read.
        infoSes = info

        startActivity(Intent(this, Menu::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
    }

    fun Perm(mapa: String): Boolean {
        // True only when an entry matches the map and its vl_prmdp converts to 1. infoSes must be
        // set by Entrar first, or the !! throws.
        return infoSes!!.prms.any { it.mp_prmdp == mapa && it.vl_prmdp.toInt() == 1 }
    }

    /**
     * Example: if Perm("x") is false, the view gets GONE and takes up no layout space.
     */
    fun PermVisibility(mapa: String): Int {
        return if (Perm(mapa))
            View.VISIBLE
        else
            View.GONE
    }

    fun MsgForte(msg: String) {
        // Unlike the other launches here, no flags are set, so the message screen goes on top of
        // the current task.
        startActivity(Intent(this, MensajeForte::class.java).apply {
            putExtra(ARG_MSG, msg)
        })
    }
}
