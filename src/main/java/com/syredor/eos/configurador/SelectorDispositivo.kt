/*
 * Lists the devices a server offers and registers this device as the one the user picks. On create
 * it opens a Pet to the "ip" extra on CnfPet.PUERTO_E, sends "listdisp" with Main.TIPO_DISP,
 * parses the JSON reply into ResInfoDispositivos and shows the server name and a single-choice
 * device list. Tapping a row stores that device's id. The configure button sends "regdisp" with
 * that id, writes the returned key and server host into CnfPet, then starts Main and closes.
 */
package com.syredor.eos.configurador

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.CartaInicial
import com.syredor.eos.__nucleo.ParamAutenticacion
import com.syredor.eos.__nucleo.Pet
import com.syredor.eos.__nucleo.PropiDisp

class SelectorDispositivo : AppCompatActivity() {

    /**
     * Holds 0 while nothing is chosen, and the configure button refuses to go on while it is 0.
     */
    private var idTermSelect = 0

    lateinit var ws : Pet

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.configurador_selector_dispositivo_activity)

        // Permits all disk and network access on the main thread, where the ws requests below are
        // made.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // A missing "ip" extra throws here, before any request.
        val ip = intent.getStringExtra("ip")!!
        ws = Pet(ip, CnfPet.PUERTO_E, null)

        try {
            val json = ws.SolicitudInicial(CartaInicial("listdisp", Main.TIPO_DISP))

            // A failed request or parse goes to Main.main.Err, and the list stays empty.
            val infoDisps = jacksonObjectMapper().readValue<ResInfoDispositivos>(json)

            findViewById<TextView>(R.id.configurador_selector_dispositivo_titulo_lbl).text = infoDisps.nom_servidor

            findViewById<ListView>(R.id.configurador_selector_dispositivo_list).adapter = ArrayAdapter(
                this, android.R.layout.simple_list_item_single_choice, infoDisps.disps)
        } catch (ex: Exception) {
            Main.main.Err(ex)
        }

        // The cast relies on the adapter rows being the PropiDisp entries of infoDisps.disps.
        findViewById<ListView>(R.id.configurador_selector_dispositivo_list).setOnItemClickListener { parent, _, position, _ ->
            idTermSelect = ( parent.getItemAtPosition(position) as PropiDisp ).id
        }

        findViewById<Button>(R.id.configurador_selector_dispositivo_volver_btn).setOnClickListener {
            startActivity(Intent(this, BuscandoServidor::class.java))
            finish()
        }

        findViewById<Button>(R.id.configurador_selector_dispositivo_configurar_btn).setOnClickListener {
            if (idTermSelect == 0) {
                Toast.makeText(this, "Seleccione una terminal", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            try {
                // The reply to "regdisp" is kept as the key stored in ParamAutenticacion below.
                val llaveEnvEnc = ws.SolicitudInicial(CartaInicial("regdisp",
                    mapOf<String, Any>("disp" to Main.TIPO_DISP, "id" to idTermSelect)))

                // Loads the existing config and overwrites only these fields before saving it
                // back.
                val cnf = CnfPet.Cargar(this)
                cnf.completo = true
                cnf.ipSrv = ws.host
                cnf.aut = ParamAutenticacion(Main.TIPO_DISP, idTermSelect, llaveEnvEnc, "A")
                cnf.Guardar(this)

                // A failed request never reaches this point: the error goes to Main.main.Err and
                // this screen stays open.
                Main.main.Iniciar()
                finish()

            } catch (ex: Exception) {
                Main.main.Err(ex)
            }
        }
    }

}
