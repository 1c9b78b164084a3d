/*
 * Shows the text passed in the ARG_MSG extra, with an accept button that closes the screen.
 */
package com.syredor.eos.controles

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.syredor.eos.R

/**
 * Extra key callers set to pass the message text; without it the text view shows nothing.
 */
const val ARG_MSG = "ARG_MSG"

class MensajeForte : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.controles_mensajeforte_activity)

        findViewById<TextView>(R.id.txt).text = intent.getStringExtra(ARG_MSG)

        findViewById<Button>(R.id.btn_aceptar).setOnClickListener { finish() }

    }

}
