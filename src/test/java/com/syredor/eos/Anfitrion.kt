package com.syredor.eos

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.syredor.eos.__nucleo.ParamAutenticacion
import com.syredor.eos.configurador.CnfPet
import com.syredor.eos.configurador.Conectar
import com.syredor.eos.paneles.Entrar
import com.syredor.eos.paneles.Menu
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import zirel.Servidor

/**
 * Plays the host's part under Robolectric: creates the activities and services that the app asks
 * Android to start, and waits on the main looper for the app's own threads.
 */
object Anfitrion {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val creadas = mutableListOf<ActivityController<out Activity>>()
    var zirel: Servidor? = null

    /** Starts the server stand-in in this process, on 127.0.0.1. */
    fun zirel(archivo: String = "stubs/datos.json"): Servidor = Servidor(Servidor.Cargar(archivo)).iniciar().also { zirel = it }

    /** The device's Wi-Fi address, as the network scan reads it. */
    fun wifi(ip: String) {
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName(ip)) }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /** A device already registered with the stand-in: its key saved in CnfPet, as setup leaves it. */
    fun registrado(id: Int = 1) {
        val d = zirel!!.datos.dispositivos.first { it.id == id }.apply { llave = "llave-$id" }
        guardar(CnfPet(true, "127.0.0.1", ParamAutenticacion("Pos", id, d.llave, "A")))
    }

    /** Saves [cnf] where CnfPet.Cargar reads it. */
    fun guardar(cnf: CnfPet) {
        app.getSharedPreferences(CnfPet.nom_arch_config, 0).edit().putString("cnf", jacksonObjectMapper().writeValueAsString(cnf)).commit()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun esperar(ms: Long = 10000, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < fin) { "No se cumplió en $ms ms" }
            Thread.sleep(20)
        }
    }

    /** The next screen of this app that was asked for, created as Android would; others' screens are skipped. */
    fun siguiente(): Activity? {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: return null
            val cls = i.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            return Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, i).setup().also { creadas.add(it) }.get()
        }
    }

    /** Takes a finished screen away as Android does: it is destroyed. */
    fun cerrar(a: Activity) {
        creadas.first { it.get() === a }.pause().stop().destroy()
        idle()
    }

    /** Rebuilds [a] as Android does when the screen turns: saved, destroyed and created anew. */
    fun rehacer(a: Activity): Activity = creadas.first { it.get() === a }.recreate().get()

    /** Waits until the app asks for a screen, and creates it. */
    fun <T : Activity> abrir(cls: Class<T>, ms: Long = 10000): T {
        var a: Activity? = null
        esperar(ms) { a = siguiente(); a != null }
        check(cls.isInstance(a)) { "Se abrió ${a!!.javaClass.name} en lugar de ${cls.name}" }
        return cls.cast(a)!!
    }

    /** The next service that was asked for, created and started as Android would. */
    fun servicio(): Service? {
        val i = shadowOf(app).nextStartedService ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(i.component!!.className) as Class<Service>
        return Robolectric.buildService(cls, i).create().startCommand(0, 1).get()
    }

    fun aviso(s: SegundoPlano): String = shadowOf(s).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Launches with a registered device until SegundoPlano is online; the screens asked for so far are left aside. */
    fun enLinea(): SegundoPlano {
        registrado()
        Robolectric.buildActivity(Main::class.java).setup()
        val s = servicio() as SegundoPlano
        esperar { aviso(s) == "En linea" }
        shadowOf(app).clearNextStartedActivities()
        return s
    }

    /** Jobs 1 and 4 as a user runs them with a registered device: launch, SegundoPlano connects, Conectar loads. */
    fun conectar(): Entrar {
        registrado()
        Robolectric.buildActivity(Main::class.java).setup()
        servicio()
        abrir(Conectar::class.java)
        return abrir(Entrar::class.java)
    }

    /** Then job 5: logs in with [clave] and opens the Menu. */
    fun sesion(clave: String = "1234"): Menu {
        val entrar = conectar()
        entrar.findViewById<EditText>(R.id.txt_pss).setText(clave)
        entrar.findViewById<Button>(R.id.btn_entrar).performClick()
        return abrir(Menu::class.java)
    }

    /** The texts of the shown TextViews (buttons too) under [v], in layout order. */
    fun textos(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The titles of a TabLayout's tabs. */
    fun pestanas(t: TabLayout): List<String> = (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() }

    /** Taps the row of [lista] that shows [texto]. */
    fun tocar(lista: ListView, texto: String) {
        shadowOf(lista).performItemClick((0 until lista.count).first { lista.adapter.getItem(it).toString() == texto })
    }

    /** Hands [madre] the result that [hija] had set when it called finish(), as Android does. */
    fun devolver(hija: Activity, madre: Activity) {
        val al = Shadow.extract<AlTerminar>(hija)
        shadowOf(madre).receiveResult(hija.intent, al.codigo, al.datos)
        idle()
    }

    /** Answers "Si" in the dialog on screen. */
    fun si() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun captura(vista: View, nombre: String): File {
        val bmp = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(bmp))
        val dir = File(System.getProperty("screenshot.dir", "target/capturas")).apply { mkdirs() }
        return File(dir, "$nombre.png").also { f -> FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Ends the app's background loops and connections, so the next test starts clean. */
    fun limpiar() {
        creadas.forEach { it.get().finish() }
        creadas.clear()
        SegundoPlano.instancia = null
        Main.mainParaSegundoPlano = null
        Main.zirel?.Desconectar()
        Main.zirel_r?.Desconectar()
        Main.zirel = null
        Main.zirel_r = null
        zirel?.detener()
        zirel = null
    }
}

/** Keeps the result that an activity had set when it called finish(): the one Android hands back. */
@Implements(Activity::class)
class AlTerminar : ShadowActivity() {
    var codigo = Activity.RESULT_CANCELED
    var datos: Intent? = null

    @Implementation
    override fun finish() {
        codigo = resultCode
        datos = resultIntent
        super.finish()
    }
}
