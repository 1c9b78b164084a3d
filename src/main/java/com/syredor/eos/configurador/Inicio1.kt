/*
 * First setup screen: its single button opens BuscandoServidor to start searching the network for
 * a server. This activity is not finished, so it stays on the back stack.
 */
package com.syredor.eos.configurador

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.syredor.eos.R

class Inicio1 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.configurador_inicio1_activity)

        val btnBuscarServidor = findViewById<Button>(R.id.btn_buscar_servidor)

        btnBuscarServidor.setOnClickListener {
            val intent = Intent(this, BuscandoServidor::class.java)
            startActivity(intent)
        }
    }
}
