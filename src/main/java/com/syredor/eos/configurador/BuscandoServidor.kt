/*
 * Scans the network on port CnfPet.PUERTO_E in a background coroutine, then passes the servers it
 * found to SeleccionarServidor and closes itself. The cancel button only finishes the activity.
 */
package com.syredor.eos.configurador

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syredor.eos.R
import com.syredor.eos.__nucleo.EscanearRed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BuscandoServidor : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.configurador_buscando_servidor_activity)

        val btn_cancelar = findViewById<Button>(R.id.btn_buscar_servidor_cancelar)

        btn_cancelar.setOnClickListener {
            finish()
        }

        // Runs on Dispatchers.IO so the blocking scan stays off the main thread. lifecycleScope
        // ties the coroutine to this activity's lifecycle.
        lifecycleScope.launch(Dispatchers.IO) {
            val er = EscanearRed(CnfPet.PUERTO_E)
            val servidores = er.Buscar_servidores()
            // The scan can end after cancel or after the activity is gone. In that case no screen
            // is opened and the result is dropped.
            if (!isDestroyed) {
                val intent = Intent(this@BuscandoServidor, SeleccionarServidor::class.java)
                // The key "servidores" must match the one SeleccionarServidor reads with
                // getStringArrayListExtra.
                intent.putStringArrayListExtra("servidores", servidores)
                startActivity(intent)
                finish()
            }
        }
    }

}
