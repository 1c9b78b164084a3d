/*
 * Lists the server addresses found by BuscandoServidor. Tapping one opens SelectorDispositivo with
 * that address as the extra "ip" and closes this screen. The back button runs the search again in
 * a new BuscandoServidor.
 */
package com.syredor.eos.configurador

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.syredor.eos.R

class SeleccionarServidor : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.configurador_seleccionar_servidor_activity)

        // The !! throws if the activity is started without the "servidores" extra. An empty list
        // just shows no rows.
        val servidores = intent.getStringArrayListExtra("servidores")!!

        val lista = findViewById<ListView>(R.id.configurador_seleccionar_servidor_list)
        lista.adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, servidores)
        lista.setOnItemClickListener { adapterView, _, i, _ ->
            val intent = Intent(this, SelectorDispositivo::class.java)
            // Each row is an entry of servidores, so its string is passed as the ip as it stands.
            intent.putExtra("ip", adapterView.getItemAtPosition(i).toString())
            startActivity(intent)
            finish()
        }

        val btn_volver = findViewById<Button>(R.id.btn_volver)
        btn_volver.setOnClickListener {
            val intent = Intent(this, BuscandoServidor::class.java)
            startActivity(intent)
            // Finishing here keeps a second copy of this screen off the stack when the new search
            // opens SeleccionarServidor again.
            finish()
        }
    }
}
