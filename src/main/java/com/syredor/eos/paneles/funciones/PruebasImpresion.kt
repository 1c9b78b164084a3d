/*
 * Activity that only inflates the print test layout; it is opened from the functions panel and
 * holds no logic of its own.
 */
package com.syredor.eos.paneles.funciones

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syredor.eos.R

class PruebasImpresion : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paneles_funciones_pruebasimpresion_activity)
    }
}
