package com.syredor.eos

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * The launcher's part: creates Main as Android does, follows every activity and service of the app
 * that it asks Android to start until it waits for the user, then prints the screen it reached and
 * saves its screenshot.  mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Lanzador {
    @Test
    fun lanzar() {
        var pantalla: android.app.Activity = Robolectric.buildActivity(Main::class.java).setup().get()
        while (true) {
            Anfitrion.servicio()
            pantalla = Anfitrion.siguiente() ?: break
        }
        Anfitrion.idle()
        val f = Anfitrion.captura(pantalla.window.decorView, "inicio")
        println("Pantalla: ${pantalla.javaClass.name}  captura: ${f.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore().run(Lanzador::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
