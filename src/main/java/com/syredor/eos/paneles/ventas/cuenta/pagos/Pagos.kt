/*
 * Runs the payment screen for the one account whose id arrives in the "id_c" extra. On creation it
 * asks Main.zirel to prevalidate closing and checks whether a cut is currently open, and only in
 * that case fills the payment-type list. CargarPagosHechos pulls the totals, the pending amount
 * and the payments already made, writes them into the views and rebuilds the RecyclerView adapter.
 * It runs again when a Fisico or Logico form returns RESULT_OK and when a row's payment is voided,
 * and the close button ends the account, shows the change and returns RESULT_OK.
 */
package com.syredor.eos.paneles.ventas.cuenta.pagos

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.syredor.eos.Main
import com.syredor.eos.R
import com.syredor.eos.__nucleo.CartaRespuesta
import com.syredor.eos.__nucleo.MensajeAlerta

const val ID_INTGR_3GUY4Z3BP = "3GUY4Z3BP"
const val ID_INTGR_3GUY4TVMP = "3GUY4TVMP"
/**
 * Extra keys that pass the selected TipoPago and the pending amount to the Fisico or Logico form.
 */
const val ARG_TIPOPAGO = "ARG_TIPOPAGO"
const val ARG_PENDIENTE = "ARG_PENDIENTE"

class Pagos : AppCompatActivity(){

	private lateinit var id_c:String
	/**
	 * Last pending amount stored by CargarPagosHechos; it stays 0.0 until the first successful
	 * load and is forwarded to each payment form.
	 */
	var pendiente = 0.0

	override fun onCreate(savedInstanceState: Bundle?){
		super.onCreate(savedInstanceState)

		setContentView(R.layout.paneles_ventas_cuenta_pagos_pagos_activity)
		// A missing "id_c" extra fails here with a null-assertion error before any server call.
		id_c = intent.getStringExtra("id_c")!!

		// Each call below uses Main.zirel.Solicitar and turns a non-ok reply into a MensajeAlerta
		// with the reply text; the catch then finishes the screen and reports the error.
		try{
			var _map: ObjectMapper
			var _resp: CartaRespuesta

			//PREVALIDAR CIERRE DE CUENTA
			_resp = Main.zirel!!.Solicitar("ventas.cuenta.prevalidarcerrar", id_c)
			if (!_resp.ok){ throw MensajeAlerta(_resp.c) }

			_map = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			// The reply must parse as a Boolean, so a malformed body also throws into the catch.
			_map.readValue<Boolean>(_resp.c, object: TypeReference<Boolean>(){})

			//VERIFICAR SI HAY UN CORTE ABIERTO
			_resp = Main.zirel!!.Solicitar("ventas.cortes.haycorteactualabierto", null)
			if (!_resp.ok){ throw MensajeAlerta(_resp.c) }

			_map = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			val hay_corte_abierto:Boolean = _map.readValue(_resp.c, object: TypeReference<Boolean>(){})

			// With no open cut the payment types are never fetched and the list is hidden, leaving
			// alerta_sin_corte visible; with one open, the alert is hidden instead.
			if(hay_corte_abierto){
				//llenar tipo pagos
				val lv_tipospagos = findViewById<ListView>(R.id.lv_tipospagos)

				_resp = Main.zirel!!.Solicitar("ventas.pagos.tipospagos", null)
				if (!_resp.ok){ throw MensajeAlerta(_resp.c) }

				_map = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				val tipospagos:List<TipoPago> = _map.readValue(_resp.c, object: TypeReference<List<TipoPago>>(){})

				lv_tipospagos.adapter = ArrayAdapter(
					this, android.R.layout.simple_list_item_1,
					tipospagos)

				findViewById<ConstraintLayout>(R.id.alerta_sin_corte).visibility = View.INVISIBLE
			}else{ findViewById<ListView>(R.id.lv_tipospagos).visibility = View.INVISIBLE }

			// First load does not scroll; only a returning form asks to jump to the newest
			// payment.
			CargarPagosHechos(false)
		}catch (e:Exception){
			finish()
			Main.main.Err(e)
		}

		findViewById<ListView>(R.id.lv_tipospagos).setOnItemClickListener { adapter, _, position, _ ->
			try{
				val selecc = adapter!!.getItemAtPosition(position) as TipoPago
				// "F" opens Fisico and "L" opens Logico; any other value raises an error that is
				// reported while the screen stays open.
				val form = when(selecc.tipo_tip_pag){
					"F" -> Fisico::class.java
					"L" -> Logico::class.java
					else -> throw Exception("Sin Tipo Especificado")
				}
				val intent = Intent(this, form)
				intent.putExtra("id_c", id_c)
				intent.putExtra(ARG_TIPOPAGO, selecc)
				// Sends the pending amount from the latest CargarPagosHechos run.
				intent.putExtra(ARG_PENDIENTE, pendiente)
				// Launched through the result launcher, so a RESULT_OK return reloads the
				// payments.
				resultadoActualizarPagosHechos.launch(intent)
			}catch (e:Exception){
				Main.main.Err(e)
			}
		}

		findViewById<Button>(R.id.btn_cerrarcuenta).setOnClickListener {
			try{
				val _resp = Main.zirel!!.Solicitar("ventas.cuenta.cerrar", id_c)
				if (!_resp.ok){ throw MensajeAlerta(_resp.c) }

				val _map = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				val _cerrar:RespCerrar = _map.readValue(_resp.c, object: TypeReference<RespCerrar>(){})

				// Printing is requested only when pos_num_imp_c_suc is positive; the change
				// message is shown in both branches.
				if(Main.main.vars_gen.pos_num_imp_c_suc > 0){
					Main.main.MsgForte(getString(R.string.cambio)+": " + _cerrar.cambio)
					Main.zirel!!.Solicitar("ventas.cuenta.imprimir", id_c)//accion imprimir
				}else{
					Main.main.MsgForte(getString(R.string.cambio)+": " + _cerrar.cambio)
				}
				// RESULT_OK tells the caller the account was closed.
				setResult(RESULT_OK)
				finish()
			}catch(e:Exception){
				Main.main.Err(e)
			}
		}
	}

	//OPERACIONES
	fun CargarPagosHechos(ir_final:Boolean){

		// A non-ok reply or an unparsable body throws out of this method, so each caller wraps it
		// in its own try.
		val _resp = Main.zirel!!.Solicitar("ventas.pagos.infopagos", id_c)
		if (!_resp.ok){ throw MensajeAlerta(_resp.c) }

		val _map = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		val _infopagos:InfoPagos = _map.readValue(_resp.c, object: TypeReference<InfoPagos>(){})
		pendiente = _infopagos.pendiente

		findViewById<TextView>(R.id.txtv_totalcuenta).text = _infopagos.tota_cuenta.toString()
		findViewById<TextView>(R.id.txtv_abonoventa).text = _infopagos.pagos_a_venta.toString()
		findViewById<TextView>(R.id.txtv_pendiente).text = _infopagos.pendiente.toString()
		// A new adapter is built on every load, so the rows always match the latest server list.
		findViewById<RecyclerView>(R.id.rv_pagos).adapter = AdaptadorMiniPagos(_infopagos.pagoshechos, this)

		if (ir_final){
			// With three payments the list scrolls to index 2; an empty list is skipped because
			// size - 1 would be -1.
			if(_infopagos.pagoshechos.isNotEmpty())
				findViewById<RecyclerView>(R.id.rv_pagos).scrollToPosition(_infopagos.pagoshechos.size - 1)
		}
	}

	//ADAPTADOR PAGOS HECHOS
	class AdaptadorMiniPagos(private val pagoshechos:List<MiniPagoHecho>, val panel:Pagos)
		: RecyclerView.Adapter<AdaptadorMiniPagos.ViewHolder>(){

		override fun getItemCount() = pagoshechos.size

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val vistaitem = LayoutInflater.from(parent.context).inflate(R.layout.paneles_ventas_cuenta_pagos_pagos_pago_item, parent, false)
			return ViewHolder(vistaitem, panel)
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			val item = pagoshechos[position]
			holder.bind(item)
		}

		/**
		 * Keeps the activity to read strings, show the dialog and reload after voiding.
		 */
		class ViewHolder(val view: View, val panel: Pagos)
			: RecyclerView.ViewHolder(view) {
			@SuppressLint("SetTextI18n")
			fun bind(p: MiniPagoHecho) {

				view.findViewById<TextView>(R.id.txtv_nombre_tipospagos).text = p.nombre
				view.findViewById<TextView>(R.id.txtv_importe_pago).text = p.venta.toString()

				val txt_d1 = view.findViewById<TextView>(R.id.txt_d1)
				// A zero tip hides the line, and GONE collapses the row; visibility is set in both
				// branches because a recycled holder keeps the previous item's state.
				if (p.prop == 0.0) txt_d1.visibility = View.GONE else {
					txt_d1.visibility = View.VISIBLE
					txt_d1.text = panel.getString(R.string.propina)+":  "+ p.prop.toString()
				}

				val txt_d2 = view.findViewById<TextView>(R.id.txt_d2)
				if (p.detalle.isBlank()) txt_d2.visibility = View.GONE else {
					txt_d2.visibility = View.VISIBLE
					txt_d2.text = panel.getString(R.string.referencia)+":  " +p.detalle
				}

				val ico = view.findViewById<ImageView>(R.id.ico1)
				// Status "A" shows the ok icon and enables voiding on tap; for any other status
				// the tap does nothing.
				ico.setImageResource(if (p.status == "A") R.drawable.ic_ok else R.drawable.ic_nook)
				ico.setOnClickListener {
					if (p.status == "A") {
						MaterialAlertDialogBuilder(panel)
							.setMessage("${panel.getString(R.string.pregunta_cancelar_pago)} ${p.nombre}?")
							.setNegativeButton(panel.getString(R.string.no)) { _, _ -> }
							.setPositiveButton(panel.getString(R.string.si)) { _, _ ->
								try {
									// Voids by the payment's id_cp, expects a String body, then
									// reloads totals and rows without scrolling.
									val _resp = Main.zirel!!.Solicitar("ventas.pagos.anular", p.id_cp)
									if (!_resp.ok){ throw MensajeAlerta(_resp.c) }

									val _map = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
									_map.readValue<String>(_resp.c, object: TypeReference<String>(){})
									panel.CargarPagosHechos(false)
								} catch (e: Exception) {
									Main.main.Err(e)
								}
							}
							.show()
					}
				}
			}
		}
	}

	//ACTUALIZAR LISTA DE PAGOS HECHOS
	private val resultadoActualizarPagosHechos = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
		// Only RESULT_OK reloads; a cancelled form leaves the list as it was.
		if(it.resultCode == RESULT_OK){
			val frm = findViewById<ConstraintLayout>(R.id.panel_inferior)
			// Collapses the panel_inferior bottom sheet before reloading and scrolling to the last
			// payment.
			BottomSheetBehavior.from(frm).state = BottomSheetBehavior.STATE_COLLAPSED
			try {
				CargarPagosHechos(true)
			} catch (e: Exception) {
				Main.main.Err(e)
			}
		}
	}
}
