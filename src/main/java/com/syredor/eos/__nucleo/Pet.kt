/*
 * Runs a client for a TCP text protocol in which every message is UTF-8 text closed by one EOT
 * byte. Conectar opens the socket and checks the server greeting. Solicitar pings, authenticates
 * through SolicitudInicial when the ping fails, then sends a JSON Carta and parses the JSON
 * CartaRespuesta. Esperar and Respuesta let the server push a Carta and get a reply over the same
 * link. client, input and output hold the single open connection that all these calls share.
 */
package com.syredor.eos.__nucleo

import android.os.Build
import android.util.Log
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.FileReader
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

class Pet
(
    val host: String,
    val puerto: Int,
    val aut: ParamAutenticacion?,
) {
    companion object {
        /**
         * Frame terminator: Escribir appends it and EsperaLeer looks for it.
         */
        const val BANDERA_EOT : Byte = 4
        /**
         * Ping token sent by Ping, which expects BANDERA_TST back.
         */
        const val BANDERA_PRB = "PRB"
        const val BANDERA_TST = "TST"
    }

    private var client: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    // Returns the text after the colon on the first "model name" line, e.g. "model name : ARMv7
    // Processor" gives "ARMv7 Processor", or an empty string when no such line exists.
    private fun Procesador (): String {
        val br = BufferedReader(FileReader("/proc/cpuinfo"))
        var str: String?

        var modelo:String = ""
        while (br.readLine().also { str = it } != null) {
            // Divide la línea en partes separadas por ":"
            val data = str!!.split(":")
            if (data.size > 1) {
                // Verifica si la clave es "model name"
                if (data[0].trim() == "model name") {
                    modelo = data[1].trim()
                    break
                }
            }
        }
        br.close()
        return modelo
    }

    // Fills the device fields of aut once, so every later authentication sends them; the processor
    // name falls back to Build.HARDWARE when cpuinfo has no model name.
    init {
        if (aut != null) {
            aut.marca_modelo = Build.MANUFACTURER + " " + Build.MODEL
            val pr = Procesador()
            aut.procesador = if (pr.isNotBlank()) pr else Build.HARDWARE
            aut.so_nombre = "Android " + Build.VERSION.RELEASE
            aut.so_64 = 0
        }
    }


    fun Conectar() {
        // Closes any previous socket first, and a failure also closes the new one before the
        // exception propagates.
        Desconectar()
        try {
            Log.d("EOS", "Conectando a $host:$puerto ...")
            val soc = Socket()
            // The 10 s read timeout only covers the greeting; it is set back to 0, meaning no
            // limit, once the greeting is accepted.
            soc.soTimeout = 10000
            soc.tcpNoDelay = true
            soc.connect(InetSocketAddress(host, puerto), 10000)
            client = soc
            output = soc.getOutputStream()
            input = soc.getInputStream()
            val msg = EsperaLeer()
            if (msg.startsWith("BIENVENIDO A ZIREL"))
                Log.d("EOS", "Ok: $msg")
            else
                throw Exception("Mensaje de Bienvenida Erroneo")
            soc.soTimeout = 0
        }
        catch ( ex: Exception ) {
            Desconectar()
            throw ex
        }
    }

    fun Desconectar() {
        if ( client != null ) {
            Log.d("EOS", "CERRANDO CONEXION")
            try {
                client?.shutdownOutput()
            } catch ( ex: Exception) {
                Log.d("EOS", "Error al intentar apagar la conexión: ${ex.message}")
            }
            try {
                client?.close()
            } catch ( ex: Exception) {
                Log.d("EOS", "Error al intentar cerrar la conexión: ${ex.message}")
            }
            client = null
        }
    }

    // Returns false only when no socket is open; a failed write or read closes the socket and
    // rethrows, so Solicitar then fails instead of re-authenticating.
    private fun Ping(): Boolean {
        if ( client != null ) {
            Log.d("EOS", "Ping")
            try {
                Escribir(BANDERA_PRB)
                return EsperaLeer() == BANDERA_TST
            } catch (ex: Exception) {
                Desconectar()
                throw ex
            }
        }
        return false
    }

    // Opens a fresh connection, sends msg as JSON and expects a reply starting with "ok"; for "ok
    // 42" the result is "42", and any other reply becomes the exception message.
    fun SolicitudInicial(msg: CartaInicial): String {
        Conectar()
        try {
            Log.d("EOS", "Solicitud inicial : \"${msg.fzi}\"")
            Escribir(jacksonObjectMapper().writeValueAsString(msg))
            val vstr = EsperaLeer()
            if (vstr.isEmpty()) throw Exception("No se recibió respuesta para \"${msg.fzi}\"")
            if (vstr.startsWith("ok")) {
                return vstr.removeRange(0, 2).trim()
            }
            throw Exception(vstr)
        } catch (ex: Exception) {
            Desconectar()
            throw ex
        }
    }

    private fun Autenticar() {
        Log.d("EOS", SolicitudInicial(CartaInicial("tokgin", aut)))
    }

    // One request at a time: Conectar, SegundoPlano and the payment screens share Main.zirel.
    @Synchronized
    fun Solicitar(metodo: String, cuerpo: Any?): CartaRespuesta {
        if (!Ping())
            Autenticar()
        // The body is serialized on its own first, then carried as a string field inside the
        // serialized Carta.
        val carta = Carta(metodo, jacksonObjectMapper().writeValueAsString(cuerpo))
        Log.d("EOS", "Llamando al método : $metodo")
        Escribir(jacksonObjectMapper().writeValueAsString(carta))
        val vstr = EsperaLeer()
        if (vstr.isEmpty()) throw Exception("Sin respuesta recibida al invocar $metodo")
        try {
            return jacksonObjectMapper().readValue<CartaRespuesta>(vstr)
        } catch (ex: Exception) {
            throw Exception("Respuesta en formato incorrecto: ${ex.message}")
        }
    }

    // Waits with no timeout for a Carta pushed by the server, connecting first when no socket is
    // open; only a read failure closes the connection, a JSON error does not.
    fun Esperar() : Carta {
        if ( client == null )
            Conectar()
        val vstr: String
        try {
            vstr = EsperaLeer()
        } catch (ex: Exception) {
            Desconectar()
            throw ex
        }
        return jacksonObjectMapper().readValue<Carta>(vstr)
    }

    fun Respuesta(c: CartaRespuesta) {
        Escribir(jacksonObjectMapper().writeValueAsString(c))
    }

    private fun Escribir(svstr: String) {
        // Sends the text and its EOT terminator in one write; output must already be set by
        // Conectar.
        output!!.write (svstr.toByteArray(Charsets.UTF_8) + BANDERA_EOT)
    }

    // Collects chunks of up to 9216 bytes until a chunk ends with EOT or the stream ends, dropping
    // the EOT; e.g. a 5-byte read of "ok 1" plus EOT keeps 4 bytes. An immediate end of stream
    // yields an empty string.
    private fun EsperaLeer(): String {
        val ms = ByteArrayOutputStream()
        val b = ByteArray(9216)
        while (true) {
            val n = input!!.read( b, 0, b.size)
            if (n <= 0) break
            if (b[n-1] == BANDERA_EOT) {
                if (n > 1) ms.write(b, 0, n-1)
                break
            }
            ms.write(b, 0, n)
        }
        return ms.toString("UTF-8")
    }


}
