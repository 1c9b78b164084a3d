/*
 * Login screen: a tap on the enter button sends the password field's text through
 * Main.zirel.Solicitar under "ent_clv". A reply with ok false is turned into a MensajeAlerta
 * carrying its c text. A successful reply's c is read as JSON into InfoAut and passed to
 * Main.main.Entrar. Any exception on that path, including a null Main.zirel failing the !! check,
 * goes to Main.Err together with this activity.
 */
package com.syredor.eos.paneles

import android.os.Bundle
import android.os.StrictMode
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.syredor.eos.InfoAut
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.MensajeAlerta

class Entrar : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paneles_entrar_activity)
        // The login request below runs on the main thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        findViewById<Button>(R.id.btn_entrar).apply {
            setOnClickListener {
                try {
                    Main.zirel!!.Solicitar("ent_clv",
                            this@Entrar.findViewById<EditText>(R.id.txt_pss).text.toString()).let {
                                if (!it.ok) throw MensajeAlerta(it.c)
                                // Unknown properties are ignored, so extra fields in the reply
                                // don't break the mapping to InfoAut.
                                Main.main.Entrar(jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(it.c, object : TypeReference<InfoAut>(){}))
                            }
                }
                catch (e: Exception){ Main.Err(this@Entrar, e) }
            }
        }

    }
}
