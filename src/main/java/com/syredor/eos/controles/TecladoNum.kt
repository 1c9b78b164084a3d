/*
 * Numeric keypad view that inflates its layout into itself when created. Its onClick has an empty
 * body.
 */
package com.syredor.eos.controles

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.syredor.eos.R

class TecladoNum: LinearLayout, View.OnClickListener {

    /**
     * Both shorter constructors chain to the three-argument one, so init runs exactly once per
     * instance.
     */
    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // A null context throws here.
        init(context!!, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // With attachToRoot true, the inflated views become children of this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.controles_tecladonum, this, true)
    }

    override fun onClick(view: View) {
    }
}
