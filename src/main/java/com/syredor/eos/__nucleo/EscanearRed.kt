package com.syredor.eos.__nucleo

import android.content.Context
import android.net.wifi.WifiManager
import com.syredor.eos.Main
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Finds the servers of the device's Wi-Fi network (its /24) that accept connections on [puerto].
 */
class EscanearRed(val puerto: Int) {

    fun Buscar_servidores(): ArrayList<String> {
        val wifi = Main.main.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The address comes with its first byte lowest; 0 means the device has none.
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return ArrayList()
        val red = "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}."
        // Every host is tried at once, so a scan takes about one connect timeout.
        return runBlocking(Dispatchers.IO) {
            (1..254).map { h -> async { if (Responde(red + h)) red + h else null } }.awaitAll()
        }.filterNotNullTo(ArrayList())
    }

    private fun Responde(host: String): Boolean {
        return try {
            Socket().use { it.connect(InetSocketAddress(host, puerto), 500) }
            true
        } catch (ex: Exception) {
            false
        }
    }
}
