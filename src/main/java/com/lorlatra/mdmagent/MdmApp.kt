package com.lorlatra.mdmagent

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.lorlatra.mdmagent.data.AgentPrefs
import com.lorlatra.mdmagent.device.Politicas
import com.lorlatra.mdmagent.work.CheckinScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Ponto de entrada do processo. Garante os canais de notificação, aplica as
 * políticas a cada inicialização e (re)agenda o check-in caso o dispositivo
 * já esteja enrolado.
 */
class MdmApp : Application() {

    override fun onCreate() {
        super.onCreate()
        criarCanalNotificacao()
        Politicas.aplicar(this)

        val prefs = AgentPrefs(this)
        if (prefs.enrolled) {
            CheckinScheduler.agendar(this, prefs.heartbeatSeg)
        }

        atualizarPushToken()
    }

    /** Renova o token FCM a cada inicialização. */
    private fun atualizarPushToken() {
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val token = FirebaseMessaging.getInstance().token.await()
                if (token.isNotBlank()) {
                    AgentPrefs(this@MdmApp).pushToken = token
                }
            }
            // Falha silenciosa.
        }
    }

    /** Cria o canal de sincronização (baixa prioridade) e o de alerta (alta prioridade). */
    private fun criarCanalNotificacao() {
        val gerenciador = getSystemService(NotificationManager::class.java) ?: return
        val canal = NotificationChannel(
            CANAL_SYNC,
            getString(R.string.canal_sync),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.canal_sync_desc)
            setShowBadge(false)
        }
        gerenciador.createNotificationChannel(canal)

        // Canal de alta prioridade para os alertas remotos em tela cheia.
        val canalAlerta = NotificationChannel(
            AgentConfig.CANAL_ALERTA,
            getString(R.string.canal_alerta),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.canal_alerta_desc)
            setShowBadge(true)
        }
        gerenciador.createNotificationChannel(canalAlerta)
    }

    companion object {
        const val CANAL_SYNC = "mdm_sync"
    }
}
