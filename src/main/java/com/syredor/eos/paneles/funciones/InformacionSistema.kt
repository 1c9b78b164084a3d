/*
 * Activity that only inflates the system information layout; it is opened from the functions panel
 * and holds no logic.
 */
package com.syredor.eos.paneles.funciones

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syredor.eos.R

class InformacionSistema : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paneles_funciones_informacionsistema_activity)
    }
}
