/*
 * Runs as a WorkManager coroutine worker that promotes itself to a foreground service and keeps an
 * ongoing notification showing a counter. Every update goes through createForegroundInfo, which
 * builds the notification and, on Android 8.0 or later, registers its channel first. The loop has
 * no exit condition, so the worker keeps running until WorkManager stops it.
 */
package com.syredor.eos

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay

class SegundoPlanoOld(
    context: Context,
    params: WorkerParameters
) :
    CoroutineWorker(context, params) {

    /**
     * Used only by createChannel to register the notification channel.
     */
    private val notificationManager =
        context.getSystemService( Context.NOTIFICATION_SERVICE ) as NotificationManager

    override suspend fun doWork(): Result {
        var progreso = 0
        Log.d("EOS", "ARRANCANDO SEGUNDO PLANO 1.....")
        setForeground(createForegroundInfo("Starting Download") )

        // Counter rises by 5 every 5 seconds, so the text reads "es: 0", then "es: 5", then "es:
        // 10".
        while ( true ) { // simulate some time consuming task
            // Each pass calls setForeground with a new notification under the same id 1, so the
            // shown notification is replaced rather than added.
            setForeground(createForegroundInfo("es: ${progreso }"))
            delay(5000)
            progreso += 5
        }
    }

// internally use to assign notification channel
    @RequiresApi( Build.VERSION_CODES.O)
    private fun createChannel(
        notificationBuilder: NotificationCompat.Builder,
        CHANNEL_ID: String
    ) {
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        val notificationChannel =
            NotificationChannel( CHANNEL_ID, "WorkManagerApp", NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.description = "WorkManagerApp Notifications"

        // Runs on every update with the same channel ID; registering an existing ID again keeps
        // the one channel.
        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun createForegroundInfo( progress: String): ForegroundInfo {
        // One fixed ID ties every notification to the same channel.
        val CHANNEL_ID = "XXXX111"

        val title = "Titulito..."
        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setContentTitle(title)
                .setTicker( title)
                .setContentText( progress)
                .setOngoing( true)
        

        // Channels exist only from API 26, and there the notification must name a registered one.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Config for android 8.0 onwards
            createChannel(notificationBuilder, CHANNEL_ID)
        }  // else isn't necessary for others version
        val notification = notificationBuilder.build()
        // A foreground notification's id must not be 0.
        return ForegroundInfo( 1, notification)
    }

    companion object {
        const val ID_WORK = "158c3326-5517-4f59-b32c-f5bc600a8a2b"
    }
}
