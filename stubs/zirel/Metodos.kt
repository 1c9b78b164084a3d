// Stand-in for the Zirel back-end server (not the real server): the methods that the app calls
// after "tokgin", each computed from the state in Datos.
package zirel

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.syredor.eos.InfoAut
import com.syredor.eos.InfoUsu
import com.syredor.eos.PrmDet
import com.syredor.eos.__nucleo.Carta
import com.syredor.eos.__nucleo.CartaRespuesta
import com.syredor.eos.extras.PagoRenteTor
import com.syredor.eos.paneles.funciones.cortes.CorteCompleto
import com.syredor.eos.paneles.funciones.cortes.Principal
import com.syredor.eos.paneles.ventas.CuentaInfo
import com.syredor.eos.paneles.ventas.InfNuevaCuenta
import com.syredor.eos.paneles.ventas.cuenta.Art
import com.syredor.eos.paneles.ventas.cuenta.InfoTicket
import com.syredor.eos.paneles.ventas.cuenta.SubArt
import com.syredor.eos.paneles.ventas.cuenta.pagos.InfoPagos
import com.syredor.eos.paneles.ventas.cuenta.pagos.MiniPagoHecho
import com.syredor.eos.paneles.ventas.cuenta.pagos.PinPad
import com.syredor.eos.paneles.ventas.cuenta.pagos.RegistrarPago
import com.syredor.eos.paneles.ventas.cuenta.pagos.RespCerrar
import com.syredor.eos.paneles.ventas.restaurante.InfoMesa
import com.syredor.eos.paneles.ventas.restaurante.InfoPiso
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A refusal: answered with ok=false and this message. */
class Rechazo(msg: String) : Exception(msg)

val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

fun r2(x: Double): Double = Math.round(x * 100.0) / 100.0

class Metodos(val datos: Datos, val servidor: Servidor) {
    /** The user logged in on each terminal, and the table each terminal holds. */
    private val sesiones = mutableMapOf<Int, Usuario>()
    private val mesasTomadas = mutableMapOf<Int, Int>()
    private var consecutivo = 0
    private var ids = 1000

    fun Atender(disp: Int, carta: Carta): CartaRespuesta {
        return try {
            when (carta.m) {
                // These wait for another terminal's answer, so they run outside the lock.
                "ventas.pagos.intentarpinpad" -> {
                    val rp: RegistrarPago = mapper.readValue(carta.c)
                    Empujar(rp.id_dips_ejecutor, Carta("intentarpago", mapper.writeValueAsString(synchronized(this) { InfoPago(disp, rp) })))
                }
                "ventas.pagos.statuspinpad" -> Empujar(mapper.readValue(carta.c), Carta("statuspago", ""))
                else -> CartaRespuesta(true, mapper.writeValueAsString(synchronized(this) { Metodo(disp, carta.m, carta.c) }))
            }
        } catch (e: Rechazo) {
            CartaRespuesta(false, e.message!!)
        }
    }

    private fun Empujar(id_trm: Int, carta: Carta): CartaRespuesta {
        val r = servidor.Empujar(id_trm, carta) ?: throw Rechazo("La terminal $id_trm no está conectada")
        return if (r.ok) CartaRespuesta(true, mapper.writeValueAsString(r.c)) else r
    }

    private fun Metodo(disp: Int, m: String, c: String): Any? = when (m) {
        "prueba" -> "ok"
        "vars_gen" -> datos.vars.copy(id_trm = disp, nom_trm = Dispositivo(disp).nom)
        "ventas.menu.obtener" -> datos.menu
        "salir" -> { sesiones.remove(disp); disp }
        "ent_clv" -> {
            val clave: String = mapper.readValue(c)
            val u = datos.usuarios.firstOrNull { it.clave == clave } ?: throw Rechazo("Clave incorrecta")
            sesiones[disp] = u
            InfoAut(InfoUsu(u.id, u.nom, u.prm, u.nom_prm), u.permisos.map { PrmDet(it.key, it.value) })
        }
        "ventas.mesas.secciones" -> datos.secciones.map { InfoPiso(it.id_ms_sc, it.nom_ms_sc) }
        "ventas.mesas.listado" -> {
            val id: Int = mapper.readValue(c)
            val sc = datos.secciones.firstOrNull { it.id_ms_sc == id } ?: throw Rechazo("No existe la sección $id")
            sc.mesas.map { ms ->
                val abiertas = datos.cuentas.filter { it.abierta && it.ms == ms.id }
                InfoMesa(ms.id, ms.nom, sc.id_ms_sc, 0, "", "", abiertas.size, abiertas.sumOf { it.num_cli }, "",
                    0.0, 0.0, 0.0, 0.0, 0, ms.id, mesasTomadas.any { it.value == ms.id && it.key != disp })
            }
        }
        "vistaexclusiva_entrando" -> {
            val id = mapper.readValue<String>(c).removePrefix("MESA_").toInt()
            val otro = mesasTomadas.entries.firstOrNull { it.value == id && it.key != disp }
            if (otro != null) throw Rechazo("La mesa está abierta en ${Dispositivo(otro.key).nom}")
            mesasTomadas[disp] = id
            "ok"
        }
        "vistaexclusiva_limpiar" -> { mesasTomadas.remove(disp); "ok" }
        "ventas.cuentasabiertas_mesa" -> {
            val ms: Int = mapper.readValue(c)
            datos.cuentas.filter { it.abierta && it.ms == ms }.map { CuentaInfo(it.id_c, it.nom_c, it.fecha, r2(Total(it))) }
        }
        "ventas.cuentasabiertas_term" ->
            datos.cuentas.filter { it.abierta && it.ms == 0 && it.trm == disp }.map { CuentaInfo(it.id_c, it.nom_c, it.fecha, r2(Total(it))) }
        "ventas.cuenta.nueva" -> {
            val nc: InfNuevaCuenta = mapper.readValue(c)
            val ahora = LocalDateTime.now()
            val nom = if (nc.tipo_c == 1) "Cuenta ${++consecutivo}" else "${nc.nom_ms} - ${++consecutivo}"
            val cta = Cuenta(NuevoId("C"), nom, if (nc.tipo_c == 1) 0 else nc.ms, disp, nc.num_cli,
                ahora.format(DateTimeFormatter.ISO_LOCAL_DATE), ahora.format(DateTimeFormatter.ofPattern("HH:mm")))
            datos.cuentas.add(cta)
            cta.id_c
        }
        "ventas.cuenta.obtener_ticket" -> {
            val cta = Cuenta(mapper.readValue(c))
            InfoTicket("", 0, cta.nom_c, cta.ms, NombreMesa(cta.ms), cta.fecha, cta.hora, cta.num_cli, 0, 0.0, 0.0, 0.0, 0.0,
                r2(Total(cta)), "", "", cta.lineas.mapIndexed { i, l -> Art(cta, i, l) })
        }
        "ventas.cuenta.prevalidarcerrar" -> { CuentaAbierta(mapper.readValue(c)); true }
        "ventas.cortes.haycorteactualabierto" -> CorteAbierto() != null
        "ventas.pagos.tipospagos" -> datos.tipos_pago
        "ventas.pagos.infopagos" -> {
            val cta = Cuenta(mapper.readValue(c))
            val pagos = datos.pagos.filter { it.id_c == cta.id_c }
            val activos = pagos.filter { it.status == "A" }
            InfoPagos(r2(Total(cta)), r2(activos.sumOf { it.venta }), r2(activos.sumOf { it.prop }),
                r2(activos.sumOf { it.venta + it.prop }), Pendiente(cta),
                pagos.map { MiniPagoHecho(it.id_cp, it.status, Tipo(it.id_tip_pag).nom_tip_pag, it.detalle, it.venta, it.prop, r2(it.venta + it.prop)) })
        }
        "ventas.pagos.registrarpagomanual" -> {
            val rp: RegistrarPago = mapper.readValue(c)
            val corte = CorteAbierto() ?: throw Rechazo("No hay un corte abierto")
            val cta = CuentaAbierta(rp.id_c)
            val tipo = Tipo(rp.id_tip_pag)
            // Amounts count in MXN at the type's rate; cash beyond what is pending is change.
            val monto = r2(rp.monto * tipo.tipo_cambio_tip_pag)
            val venta = if (tipo.tipo_tip_pag == "F") minOf(monto, Pendiente(cta)) else monto
            val pago = Pago(NuevoId("P"), cta.id_c, corte.id, tipo.id_tip_pag, venta, r2(rp.propina * tipo.tipo_cambio_tip_pag), r2(monto - venta), rp.referencia)
            datos.pagos.add(pago)
            pago.id_cp
        }
        "ventas.pagos.anular" -> {
            val id_cp: String = mapper.readValue(c)
            val pago = datos.pagos.firstOrNull { it.id_cp == id_cp && it.status == "A" } ?: throw Rechazo("El pago $id_cp no está activo")
            CuentaAbierta(pago.id_c)
            pago.status = "C"
            "ok"
        }
        "ventas.cuenta.cerrar" -> {
            val cta = CuentaAbierta(mapper.readValue(c))
            val pendiente = Pendiente(cta)
            if (pendiente > 0.0) throw Rechazo("Falta por pagar $pendiente")
            cta.abierta = false
            RespCerrar(r2(datos.pagos.filter { it.id_c == cta.id_c && it.status == "A" }.sumOf { it.cambio }))
        }
        "ventas.cuenta.imprimir" -> {
            val cta = Cuenta(mapper.readValue(c))
            println("IMPRIMIR ${cta.nom_c} ${cta.fecha} ${cta.hora}")
            cta.lineas.forEach { println("  ${it.cant} ${it.nom} ${r2(it.Total())}") }
            println("  TOTAL ${r2(Total(cta))}")
            "ok"
        }
        "ventas.pagos.listapinpads" -> {
            val app: String = mapper.readValue(c)
            datos.pinpads.filter { it.app == app }.map { PinPad(it.id_trm, Dispositivo(it.id_trm).nom) }
        }
        "ventas.pagos.registrarpagopinpad" -> {
            val p: PagoRenteTor.ParmsRegistrarPagoPinpad = mapper.readValue(c)
            if (datos.pagos.any { it.id_cp == p.id_cp }) throw Rechazo("El pago ${p.id_cp} ya fue registrado")
            if (p.es_aprobado) {
                CuentaAbierta(p.id_c)
                datos.pagos.add(Pago(p.id_cp, p.id_c, p.id_crt, p.id_tip_pag, p.monto.toDouble(), p.propina.toDouble(), 0.0, p.referencia))
            }
            "ok"
        }
        "ventas.cortes.listado" -> datos.cortes.map { Principal.InfoCorte(it.id, it.hora, it.usuario, it.status) }
        "ventas.cortes.crearactual" -> {
            if (CorteAbierto() != null) throw Rechazo("Ya hay un corte abierto")
            val corte = Corte(NuevoId("K"), LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), sesiones[disp]?.nom ?: "", "A")
            datos.cortes.add(corte)
            corte.id
        }
        "ventas.cortes.detalle" -> {
            val id: String = mapper.readValue(c)
            val corte = datos.cortes.firstOrNull { it.id == id } ?: throw Rechazo("No existe el corte $id")
            CorteCompleto.DetalleCorte(corte.status, corte.hora,
                datos.pagos.filter { it.id_crt == id && it.status == "A" }.groupBy { it.id_tip_pag }.map { (tp, ps) ->
                    CorteCompleto.InfoTipPagos(Tipo(tp).nom_tip_pag, r2(ps.sumOf { it.venta }), r2(ps.sumOf { it.prop }), ps.size)
                })
        }
        "ventas.cortes.cerraractual" -> {
            val corte = CorteAbierto() ?: throw Rechazo("No hay un corte abierto")
            corte.status = "C"
            "ok"
        }
        else -> throw Rechazo("Método no encontrado: $m")
    }

    /** What the pin-pad terminal receives with "intentarpago" (PagoRenteTor.InfoPago; its tokens keep their capitals). */
    private fun InfoPago(disp: Int, rp: RegistrarPago): Map<String, Any> {
        val corte = CorteAbierto() ?: throw Rechazo("No hay un corte abierto")
        val cta = CuentaAbierta(rp.id_c)
        return mapOf("UserToken" to datos.vars.userToken_suc, "DeviceToken" to datos.vars.deviceToken_suc, "id_c" to cta.id_c,
            "id_cp" to NuevoId("P"), "id_crt" to corte.id, "id_tip_pag" to Tipo(rp.id_tip_pag).id_tip_pag, "id_trm_ordenante" to disp,
            "id_usu_ordenante" to (sesiones[disp]?.id ?: 0), "venta" to BigDecimal.valueOf(rp.monto), "propina" to BigDecimal.valueOf(rp.propina))
    }

    private fun Art(cta: Cuenta, i: Int, l: Linea): Art =
        Art("${cta.id_c}-$i", 0, "A", i, l.cant, r2(l.Total()), l.nom, "pz", l.pu, l.sub.size, 0, l.notas.joinToString("\t"),
            cta.fecha, cta.hora, "", "", l.sub.mapIndexed { j, s -> SubArt("${cta.id_c}-$i-$j", 1, "A", j, s.cant, r2(s.Total()), s.nom, "pz", s.pu, 0, 0, s.notas.joinToString("\t")) })

    private fun NuevoId(prefijo: String) = prefijo + (++ids)
    private fun Dispositivo(id: Int) = datos.dispositivos.firstOrNull { it.id == id } ?: throw Rechazo("No existe la terminal $id")
    private fun Tipo(id: Int) = datos.tipos_pago.firstOrNull { it.id_tip_pag == id } ?: throw Rechazo("No existe el tipo de pago $id")
    private fun NombreMesa(ms: Int) = datos.secciones.flatMap { it.mesas }.firstOrNull { it.id == ms }?.nom ?: ""
    private fun Cuenta(id_c: String) = datos.cuentas.firstOrNull { it.id_c == id_c } ?: throw Rechazo("No existe la cuenta $id_c")
    private fun CuentaAbierta(id_c: String) = Cuenta(id_c).also { if (!it.abierta) throw Rechazo("La cuenta ${it.nom_c} está cerrada") }
    private fun CorteAbierto() = datos.cortes.firstOrNull { it.status == "A" }
    private fun Total(cta: Cuenta) = cta.lineas.sumOf { it.Total() }
    private fun Pendiente(cta: Cuenta) = r2(maxOf(0.0, Total(cta) - datos.pagos.filter { it.id_c == cta.id_c && it.status == "A" }.sumOf { it.venta }))
}
