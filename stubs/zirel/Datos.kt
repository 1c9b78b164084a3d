// Stand-in for the Zirel back-end server (not the real server): the state it keeps in memory,
// seeded from a JSON data file.
package zirel

import com.syredor.eos.VarGen
import com.syredor.eos.paneles.ventas.cuenta.BtnMenu
import com.syredor.eos.paneles.ventas.cuenta.pagos.TipoPago

data class Datos(
    val servidor: String,
    val vars: VarGen,
    val dispositivos: List<Dispositivo>,
    val usuarios: List<Usuario>,
    val menu: List<BtnMenu>,
    val secciones: List<Seccion>,
    val cuentas: MutableList<Cuenta>,
    val tipos_pago: List<TipoPago>,
    val pinpads: List<PinPadApp>,
    val cortes: MutableList<Corte>,
    val pagos: MutableList<Pago> = mutableListOf()
)

/** A Pos device; llave is empty until it is registered. */
data class Dispositivo(val id: Int, val nom: String, var llave: String = "")

/** permisos: map name (as "fn.caj.crt") to "1" or "0". */
data class Usuario(val id: Int, val nom: String, val clave: String, val prm: Int, val nom_prm: String, val permisos: Map<String, String>)

data class Seccion(val id_ms_sc: Int, val nom_ms_sc: String, val mesas: List<Mesa>)

data class Mesa(val id: Int, val nom: String)

/** ms is the table, or 0 for an account of terminal trm. */
data class Cuenta(
    val id_c: String, val nom_c: String, val ms: Int, val trm: Int, val num_cli: Int,
    val fecha: String, val hora: String, var abierta: Boolean = true, val lineas: List<Linea> = emptyList()
)

data class Linea(val nom: String, val cant: Double, val pu: Double, val notas: List<String> = emptyList(), val sub: List<Linea> = emptyList()) {
    fun Total(): Double = cant * pu + sub.sumOf { it.Total() }
}

/** A terminal that takes card payments for the payment app with code app. */
data class PinPadApp(val id_trm: Int, val app: String)

data class Corte(val id: String, val hora: String, val usuario: String, var status: String)

/** Amounts in MXN; cambio is the cash given back; status "A" active or "C" cancelled. */
data class Pago(
    val id_cp: String, val id_c: String, val id_crt: String, val id_tip_pag: Int,
    val venta: Double, val prop: Double, val cambio: Double, val detalle: String, var status: String = "A"
)
