// Stand-in for the Zirel back-end server (not the real server): listens on 127.0.0.1 only, speaks
// the app's framing (UTF-8 text ended by byte 4), registers and authenticates devices, answers
// their requests through Metodos and pushes commands over each device's command channel.
// Start: mvn -q compile exec:java@zirel  (data file: stubs/datos.json); then type
// "<terminal id> <kind> [text]" to push a command to that terminal.
package zirel

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.readValue
import com.syredor.eos.__nucleo.Carta
import com.syredor.eos.__nucleo.CartaRespuesta
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

const val EOT = 4

class Servidor(val datos: Datos, puerto: Int = 6149, puerto_r: Int = 9416) {
    val metodos = Metodos(datos, this)
    private val escuchas = listOf(puerto, puerto_r).map { p ->
        ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), p)) }
    }
    private val conexiones = mutableListOf<Socket>()
    private val hilos = mutableListOf<Thread>()
    /** The device that last authenticated from each address, and each device's command channel. */
    private val ultimoDe = mutableMapOf<String, Int>()
    private val canales = mutableMapOf<Int, Socket>()

    fun iniciar(): Servidor {
        escuchas.forEachIndexed { i, ss ->
            hilos += thread(isDaemon = true, name = "zirel-${ss.localPort}") {
                while (!ss.isClosed) {
                    val s = try { ss.accept() } catch (e: Exception) { break }
                    synchronized(conexiones) { conexiones.add(s) }
                    thread(isDaemon = true) { try { Atender(s, i == 1) } catch (e: Throwable) { s.close() } }
                }
            }
        }
        return this
    }

    fun detener() {
        escuchas.forEach { it.close() }
        // A closed port still takes connections until its accept thread has woken and left.
        hilos.forEach { it.join() }
        synchronized(conexiones) { conexiones.forEach { it.close() }; conexiones.clear() }
    }

    private fun Atender(s: Socket, comandos: Boolean) {
        val ent = s.getInputStream()
        val sal = s.getOutputStream()
        Escribir(sal, "BIENVENIDO A ZIREL (servidor sustituto)")
        var disp = 0
        while (true) {
            val msg = Leer(ent) ?: break
            when {
                msg == "PRB" -> Escribir(sal, "TST")
                disp != 0 -> Escribir(sal, mapper.writeValueAsString(metodos.Atender(disp, mapper.readValue<Carta>(msg))))
                else -> {
                    val carta: JsonNode = mapper.readTree(msg)
                    val c = carta["c"]
                    when (carta["fzi"]?.asText()) {
                        "tokgin" -> {
                            val d = synchronized(datos) { datos.dispositivos.firstOrNull { it.id == c["id"].asInt() && c["tp"].asText() == "Pos" } }
                            if (d == null || d.llave.isEmpty() || d.llave != c["key"].asText()) {
                                Escribir(sal, "Dispositivo no autorizado")
                                break
                            }
                            disp = d.id
                            synchronized(ultimoDe) { ultimoDe[s.inetAddress.hostAddress] = d.id }
                            Escribir(sal, "ok")
                        }
                        "listdisp" -> Escribir(sal, "ok" + mapper.writeValueAsString(mapOf("nom_servidor" to datos.servidor, "disps" to datos.dispositivos.map { mapOf("Nom" to it.nom, "id" to it.id) })))
                        "regdisp" -> {
                            val d = datos.dispositivos.firstOrNull { it.id == c["id"].asInt() && c["disp"].asText() == "Pos" }
                            if (d == null) Escribir(sal, "No existe la terminal ${c["id"]}")
                            else synchronized(datos) { d.llave = UUID.randomUUID().toString(); Escribir(sal, "ok" + d.llave) }
                        }
                        "lgn" -> {
                            val d = synchronized(ultimoDe) { ultimoDe[s.inetAddress.hostAddress] }
                            if (!comandos || d == null) Escribir(sal, "Sin dispositivo autenticado")
                            else {
                                // From here on the connection carries the commands pushed to the device.
                                synchronized(canales) { canales.put(d, s)?.close() }
                                Escribir(sal, "ok")
                                return
                            }
                        }
                        else -> Escribir(sal, "Solicitud inicial desconocida")
                    }
                }
            }
        }
        s.close()
    }

    /** Sends a command to a device over its channel and returns its answer, or null when it is not connected. */
    fun Empujar(id_trm: Int, carta: Carta): CartaRespuesta? {
        val s = synchronized(canales) { canales[id_trm] } ?: return null
        return synchronized(s) {
            try {
                Escribir(s.getOutputStream(), mapper.writeValueAsString(carta))
                mapper.readValue<CartaRespuesta>(Leer(s.getInputStream()) ?: throw Exception("cerrada"))
            } catch (e: Exception) {
                synchronized(canales) { canales.remove(id_trm, s) }
                null
            }
        }
    }

    private fun Escribir(sal: OutputStream, texto: String) {
        sal.write(texto.toByteArray(Charsets.UTF_8) + EOT.toByte())
        sal.flush()
    }

    private fun Leer(ent: InputStream): String? {
        val ms = ByteArrayOutputStream()
        while (true) {
            val b = ent.read()
            if (b < 0) return null
            if (b == EOT) return ms.toString("UTF-8")
            ms.write(b)
        }
    }

    companion object {
        fun Cargar(archivo: String): Datos = mapper.readValue(File(archivo))

        @JvmStatic
        fun main(args: Array<String>) {
            val srv = Servidor(Cargar(args.firstOrNull() ?: "stubs/datos.json")).iniciar()
            println("Zirel (sustituto) escuchando en 127.0.0.1:6149 y 127.0.0.1:9416")
            generateSequence(::readLine).forEach { linea ->
                val p = linea.trim().split(" ", limit = 3)
                val id = p[0].toIntOrNull()
                if (id == null || p.size < 2) println("Uso: <terminal> <tipo> [texto]")
                else println(srv.Empujar(id, Carta(p[1], p.getOrElse(2) { "" })) ?: "La terminal $id no está conectada")
            }
            srv.detener()
        }
    }
}
