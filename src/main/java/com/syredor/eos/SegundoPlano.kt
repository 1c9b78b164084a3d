/*
 * Runs a foreground service that keeps two Pet connections held in Main open to a server and
 * answers each request arriving on the receive connection. onCreate posts the status notification,
 * then a worker thread holding a wake lock calls Iniciar. Iniciar checks the server with "prueba"
 * and logs in with "lgn", then hands each Carta from EsperarMensaje to ProcesarMensaje and sends
 * back the CartaRespuesta. Any exception ends that session; the thread updates the notification,
 * waits five seconds and reconnects while this object is still instancia.
 */
package com.syredor.eos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.syredor.eos.__nucleo.Carta
import com.syredor.eos.__nucleo.CartaInicial
import com.syredor.eos.__nucleo.CartaRespuesta
import com.syredor.eos.__nucleo.MensajeAlerta
import com.syredor.eos.__nucleo.Pet
import com.syredor.eos.configurador.CnfPet
import com.syredor.eos.extras.ARG_INFOPAGO
import com.syredor.eos.extras.PagoRenteTor

class SegundoPlano : Service() {
    companion object {
        const val TAG_DEBUG = "EOSSegPlano"

        const val NOTIF_CANAL_ID = "cd8daa70-a88c-4c5b-b329-8dc431cfded9"

        /**
         * Every startForeground call passes this id, so each status update replaces the same
         * notification.
         */
        const val ID_FOREGROUND = 64318

        /**
         * Set by init and cleared by onDestroy; worker loops run only while it points at their own
         * service.
         */
        var instancia: SegundoPlano?=null

        fun encender(contexto: Context)
        {
            val intento = Intent(contexto, SegundoPlano::class.java)
            // From Android O, a service started this way must call startForeground soon after,
            // which onCreate does first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                contexto.startForegroundService(intento)
            } else
                contexto.startService(intento)
        }
        fun apagar(contexto: Context)
        {
            contexto.stopService(Intent(contexto,SegundoPlano::class.java))
        }
    }
    init
    {
        instancia=this
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY
    }

    /**
     * A repeated error message does not repost the notification; a null message matches this
     * initial null. Going online resets it, so the next error always shows.
     */
    private var MensajeAnterior: String?=null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG_DEBUG,"Servicio Creado")

        startForeground(ID_FOREGROUND,buildNotification("Conectado al servidor"))

        Thread{
            val wakeLock: PowerManager.WakeLock =
                (getSystemService(Context.POWER_SERVICE) as PowerManager).run { newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SegundoPlano::bloquear") }
            // A partial wake lock keeps the CPU running with the screen off; it is acquired with
            // no timeout and released once this loop ends.
            wakeLock.acquire()

            // Each pass is one session attempt: Iniciar blocks while the session lasts and returns
            // only when instancia changes; otherwise it ends by throwing.
            while (this == instancia)
            {
                try {
                    Iniciar()
                }
                catch (e: WarningException) {
                    // A WarningException, such as the one from "reiniciar", reposts the
                    // notification whatever MensajeAnterior holds.
                    startForeground(ID_FOREGROUND,buildNotification("Alerta: ${e.message ?: "--"}"))
                    Log.d(TAG_DEBUG, "****************** Warning: ${e.message ?: "--"}")
                }
                catch (e: Exception)
                {
                    // Example: two failures in a row with message "timeout" post the notification
                    // only the first time; a later "refused" posts it again.
                    if (MensajeAnterior!=e.message)
                        startForeground(ID_FOREGROUND, buildNotification("Sin conexión: ${e.message ?: "---"}"))
                    Log.d(TAG_DEBUG, "****************** ERROR: ${e.message ?: "---"}")
                    MensajeAnterior=e.message
                }
                Log.d(TAG_DEBUG, "****************** Segundo plano Esperando 5 segundos")
                // instancia is checked only after this pause, so a stop can take up to five
                // seconds to end the thread.
                Thread.sleep(5000)
            }
            wakeLock.release()
        }.start()

    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG_DEBUG, "TaskRemoved con: $rootIntent")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        Log.d(TAG_DEBUG,"Servicio DESTRUIDO")
        // Ends this service's worker loops at their next check.
        if (instancia == this) instancia = null
        super.onDestroy()

    }
    fun buildNotification(message: String): Notification {
        // On an existing channel id the system keeps the channel, so repeating this call on each
        // update creates it only once.
        val notificationBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(
                        NotificationChannel(
                            NOTIF_CANAL_ID,
                            "Notificaciones Syredor",
                            NotificationManager.IMPORTANCE_DEFAULT
                        )
                    )

                NotificationCompat.Builder(this, NOTIF_CANAL_ID)
            } else NotificationCompat.Builder(this)



        // The !! throws if the package has no launch activity; tapping the notification opens that
        // activity.
        val intent = packageManager.getLaunchIntentForPackage(packageName)!!
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = notificationBuilder.setContentTitle(getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(pintent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setColor(Color.parseColor("#0f9595")).setSound(null)
            .setPriority(Notification.PRIORITY_HIGH).build()
        notification.flags = Notification.FLAG_ONGOING_EVENT
        return notification
    }

    private fun Iniciar()
    {
        var cnfpet= CnfPet.Cargar(this)
        // Each attempt closes any connections left by the previous one before replacing them.
        Main.zirel?.Desconectar()
        Main.zirel=cnfpet.ObtPet(CnfPet.PUERTO_E)
        Main.zirel_r?.Desconectar()
        Main.zirel_r=cnfpet.ObtPet(CnfPet.PUERTO_R)
        // The "prueba" request on the send connection checks the server before the receive session
        // starts; a failed reply aborts the attempt with the reply text.
        var respuesta=Main.zirel!!.Solicitar("prueba",null)
        //Revisamos la respuesta
        if (!respuesta.ok)
            throw (MensajeAlerta(respuesta.c))
        var mapper = jacksonObjectMapper()
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // The parsed value is not kept; the call throws, ending the attempt, when the reply text
        // is not a JSON string.
        mapper.readValue<String>(respuesta.c)

        //Iniciar sesion de recepcion
        Main.zirel_r!!.SolicitudInicial(CartaInicial("lgn",null))

        //Toda conexion es satisfatoria
        startForeground(ID_FOREGROUND,buildNotification("En linea"))
        MensajeAnterior = null
        // Serves requests one at a time until an exception ends the session or this service stops
        // being instancia.
        while (this==instancia)
            EsperarMensaje()
    }
    private fun EsperarMensaje(){

        //Esperamos el siguiente mensaje del servidor
        var mensaje=Main.zirel_r!!.Esperar()
        // A null is treated as the server closing the connection; the exception reaches the loop
        // in onCreate, which reconnects.
        if (mensaje==null)
        {
            //Falló
            throw Exception("El servidor cerró la conexión")
        }

        //Detecta
        var respuesta: CartaRespuesta
        try {
            respuesta = ProcesarMensaje(mensaje)
        } catch (e: WarningException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG_DEBUG, "****************** ENVIANDO ERROR: ${e.message ?: "-----"}")
            respuesta = CartaRespuesta(false, e.message ?: "-----")
        }

        //Erviar Respuesta
        Main.zirel_r!!.Respuesta(respuesta)
    }

    private fun ProcesarMensaje(mensaje: Carta) :CartaRespuesta
    {
        // Commands with empty branches, such as "bloqueo" or "imprimir", answer success with empty
        // text.
        var fresultado=CartaRespuesta(true,"")
        //Procesado de mensaje
        when (mensaje.m)
        {
            "bloqueo"->{
            }
            "despierta"->{

                //Iniciar aplicación
                var i =Intent(this,PruebaDespertar::class.java)
                // NEW_TASK is needed to start an activity from a service; REORDER_TO_FRONT brings
                // an existing PruebaDespertar forward.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                i.putExtra(ARG_TEST, mensaje.c)
                startActivity(i)

                fresultado = CartaRespuesta(true, "Intento recibido correctamente")
            }
            "alertapedido"->{
            }
            "intentarpago" -> {
                //Verificamos si no se esta pagando otra cosa
                if (   PagoRenteTor.actividad!=null && PagoRenteTor.actividad!!.procesando)
                    // While a payment activity reports procesando, a second request is refused
                    // rather than replacing it.
                    return CartaRespuesta(false,"Se esta procesando un pago actualmente")
                else {
                    //Leemos la carta
                    var mapper = jacksonObjectMapper()
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    var pago = mapper.readValue<PagoRenteTor.InfoPago>(mensaje.c)

                    //Preparamos
                    Log.d("EOS", "Lanzando:       ${pago.id_cp}")
                    PagoRenteTor.actividad?.finish()
                    var i = Intent(this, PagoRenteTor::class.java)
                    i.flags=Intent.FLAG_ACTIVITY_NEW_TASK
                    i.putExtra(ARG_INFOPAGO, pago)
                    startActivity(i)

                    var intentos=0
                    // Waits until the launched activity reports this payment's id_cp: at most 100
                    // pauses of 100 ms, about ten seconds.
                    while (PagoRenteTor.id_cp_de_actividad()!=pago.id_cp)
                    {
                        if (intentos++>=100)
                            break
                        Thread.sleep(100)
                    }

                    // Sent whether the wait matched or ran out; the payment's outcome is read
                    // later with "statuspago".
                    fresultado = CartaRespuesta(true, "Intento Ejecutado Correctamente")
                }
            }
           "statuspago"->{
               // Null means no payment activity exists; otherwise "esperando" while it processes,
               // then its own ok flag and mensaje.
               if (PagoRenteTor.actividad==null)
                   fresultado=CartaRespuesta(false, "No se ha podido iniciar al aplicación de pago")
               else
               {
                   if (PagoRenteTor.actividad!!.procesando)
                       fresultado=CartaRespuesta(true, "esperando")
                   else
                       fresultado=CartaRespuesta(PagoRenteTor.actividad!!.ok, PagoRenteTor.actividad!!.mensaje)
               }
           }
            "imprimir"->{
            }
            "version_app"->{
            }
            "tiempoahora"->{
            }
            "actualizar"->{
            }
            "desbloqueo"->{
            }
            "reiniciar"->{
                // Replied here because the WarningException below makes EsperarMensaje skip its
                // own reply.
                Main.zirel_r?.Respuesta(CartaRespuesta(true,""))
                Main.zirel_r?.Desconectar()
                Main.zirel?.Desconectar()
                Main.mainParaSegundoPlano?.Iniciar()
                // Reaches the loop in onCreate, which shows the alert, waits five seconds and
                // starts a fresh session.
                throw WarningException("Reiniciando....")
            }
            else->
            {
                // Becomes a negative reply with this text, sent by EsperarMensaje.
                throw Exception("Método para segundo plano no programado")
            }
        }

        //listo
        return fresultado
    }
}
