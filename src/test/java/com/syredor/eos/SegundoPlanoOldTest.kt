/*
 * Runs SegundoPlanoOld.doWork in virtual time with hand-built WorkerParameters whose foreground
 * updater records each notification text. Advancing just past 10 s and then cancelling shows that
 * the worker posts one text when it starts and then a count every five seconds.
 */
package com.syredor.eos

import android.app.Notification
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID
import java.util.concurrent.Executor

/** Job 19: the legacy worker, run with WorkManager's own parameters; its foreground updates are recorded. */
@RunWith(RobolectricTestRunner::class)
class SegundoPlanoOldTest {
    @Test
    fun actualizaSuAvisoCadaCincoSegundos() = runTest {
        val textos = mutableListOf<String>()
        // Every progress or foreground update returns an already completed future, so the worker
        // never waits on it.
        val listo = { SettableFuture.create<Void>().apply { set(null) } }
        val directo = Executor { it.run() }
        // The direct executor runs each task on the calling thread. The foreground callback
        // requires a non-zero notification id and keeps the text.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            directo, WorkManagerTaskExecutor(directo), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> listo() },
            { _, _, info -> check(info.notificationId != 0); textos.add(info.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()); listo() })
        val trabajo = launch { SegundoPlanoOld(Anfitrion.app, params).doWork() }
        // Going 1 ms past 10000 ensures that the tick due at 10 s has run, giving the texts for 0,
        // 5 and 10 after the starting one.
        advanceTimeBy(10_001)
        trabajo.cancel()
        assertEquals(listOf("Starting Download", "es: 0", "es: 5", "es: 10"), textos)
    }
}
