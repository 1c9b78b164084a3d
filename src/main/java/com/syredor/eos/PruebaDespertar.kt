package com.syredor.eos

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Extra key under which ProcesarMensaje passes the raw "despierta" content to PruebaDespertar.
 */
const val ARG_TEST= "TEST"

/**
 * Opened by SegundoPlano on "despierta": shows the text it was sent.
 */
class PruebaDespertar : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra(ARG_TEST) })
    }
}
