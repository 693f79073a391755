package com.lorlatra.mdmagent.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.lorlatra.mdmagent.AgentConfig
import java.util.concurrent.TimeUnit

/**
 * Agenda o check-in periódico com WorkManager.
 * Respeita o intervalo pedido, com mínimo de 15 minutos.
 */
object CheckinScheduler {

    fun agendar(context: Context, heartbeatSeg: Int) {
        // A heartbeat below 900 seconds (15 minutes) is raised to 900, so 60 becomes 900.
        val periodico = PeriodicWorkRequest.Builder(
            CheckinWorker::class.java,
            heartbeatSeg.coerceAtLeast(AgentConfig.MIN_HEARTBEAT_SEG).toLong(),
            TimeUnit.SECONDS,
        )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        // The fixed unique name keeps a single periodic schedule, so repeated calls replace it
        // rather than add another.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            AgentConfig.WORK_CHECKIN,
            ExistingPeriodicWorkPolicy.UPDATE,   // UPDATE se o intervalo mudou
            periodico,
        )
    }

    /** Força um check-in único agora (ex.: ao receber push). */
    fun sincronizarAgora(context: Context) {
        val unico = OneTimeWorkRequest.Builder(CheckinWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
        // Not unique work, so each call enqueues a separate run.
        WorkManager.getInstance(context).enqueue(unico)
    }
}
