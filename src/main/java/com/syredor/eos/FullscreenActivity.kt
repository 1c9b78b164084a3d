package com.syredor.eos

import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.syredor.eos.__nucleo.ParamAutenticacion
import com.syredor.eos.__nucleo.Pet
import com.syredor.eos.configurador.CnfPet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * An example full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
class FullscreenActivity : AppCompatActivity() {
    private var mVisible: Boolean = true
    /**
     * Built during construction on the main thread, so every runnable posted here runs there and
     * may touch views.
     */
    private val mHideHandler = Handler()
    /**
     * LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION keep the content from resizing as the bars
     * disappear; IMMERSIVE_STICKY lets a swipe show them only briefly.
     */
    private val mHidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar
        findViewById<TextView>(R.id.fullscreen_content).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    /**
     * Action bar and controls return only after the delay set in show().
     */
    private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        supportActionBar?.show()
        findViewById<LinearLayout>(R.id.fullscreen_content_controls).visibility = View.VISIBLE
    }
    private val mHideRunnable = Runnable { hide() }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    private val mDelayHideTouchListener = View.OnTouchListener { _, _ ->
        if (AUTO_HIDE) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS)
        }
        // Returning false leaves the touch unconsumed, so the button still gets its normal click.
        false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // <editor-fold desc="Red">
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        // </editor-fold>

        setContentView(R.layout.activity_fullscreen)
        // Set up the user interaction to manually show or hide the system UI.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Starts true to match the layout as inflated, so the first tap hides.
        mVisible = true
        findViewById<TextView>(R.id.fullscreen_content).setOnClickListener { toggle() }

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        findViewById<Button>(R.id.dummy_button).setOnTouchListener(mDelayHideTouchListener)

        // The server address is a setting: the "servidor" extra, by default the address this
        // screen was written for.
        val eos = Pet(
            intent.getStringExtra("servidor") ?: "192.168.100.168", CnfPet.PUERTO_E,
            ParamAutenticacion(
                Main.TIPO_DISP, 1, "<AUTH_KEY>", "A", "", "", "", 0
            )
        )

        // Solicitar blocks until the server answers, so it runs on the IO dispatcher and the
        // screen stays responsive; a failed request is logged.
        findViewById<Button>(R.id.btn_test).setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    //Prueba a enviar mensajes
                    val ress = eos.Solicitar("ventas.menu.obtener", null)


                    Log.d("EOS", "Ress: " + ress.c)
                } catch (e: Exception) {
                    Log.d("EOS", "Error: " + e.message)
                }
            }
        }


    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100)
    }

    /**
     * Goes by mVisible, not by the bars' actual state.
     */
    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        findViewById<LinearLayout>(R.id.fullscreen_content_controls).visibility = View.GONE
        mVisible = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        // Cancelling the pending show first stops a fast toggle from bringing the bars back after
        // hiding. The bars go 300 ms (UI_ANIMATION_DELAY) after the action bar and controls.
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {
        // Show the system bar
        findViewById<TextView>(R.id.fullscreen_content).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        // Mirrors hide(): any pending bar removal is cancelled so it cannot undo this show.
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in [delayMillis], canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Removing first keeps only one hide pending, so each touch restarts the full 3000 ms
        // countdown.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    companion object {
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private val AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Delay between UI widget updates and a change of the status and
         * navigation bar.
         */
        private val UI_ANIMATION_DELAY = 300
    }
}
