/*
 * Raises four audio streams to their maximum, then posts an ongoing alarm notification whose
 * full-screen intent opens MensagemActivity with the text, and also starts that activity directly.
 * The notification, the PendingIntent request code and the cancel done by MensagemActivity's Ok
 * button all use ALERTA_NOTIF_ID, so a newer alert replaces the older one instead of adding
 * another.
 */
package com.lorlatra.mdmagent.alert

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.core.app.NotificationCompat
import com.lorlatra.mdmagent.AgentConfig
import com.lorlatra.mdmagent.R

/**
 * Dispara o alerta remoto: aumenta o volume de alarme/mídia/notificação/toque ao
 * máximo e exibe uma tela cheia (sobre o lockscreen) com a mensagem.
 */
object Alerta {

    fun mostrar(context: Context, texto: String) {
        aumentarVolume(context)

        val intent = Intent(context, MensagemActivity::class.java).apply {
            putExtra(MensagemActivity.EXTRA_TEXTO, texto)
            // NEW_TASK is needed because the context may not be an Activity; CLEAR_TOP closes any
            // activities above an existing MensagemActivity in its task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The fixed request code with FLAG_UPDATE_CURRENT means a second alert reuses this
        // PendingIntent and overwrites its extra with the new text.
        val pending = PendingIntent.getActivity(
            context,
            AgentConfig.ALERTA_NOTIF_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notificacao = NotificationCompat.Builder(context, AgentConfig.CANAL_ALERTA)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.alerta_titulo))
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(pending, true)
            .build()

        context.getSystemService(NotificationManager::class.java)
            ?.notify(AgentConfig.ALERTA_NOTIF_ID, notificacao)

        // Tenta abrir a tela cheia diretamente (além do fullScreenIntent).
        runCatching { context.startActivity(intent) }
    }

    private fun aumentarVolume(context: Context) {
        runCatching {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val streams = listOf(
                AudioManager.STREAM_ALARM,
                AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_RING,
            )
            for (stream in streams) {
                // Each stream has its own runCatching, so an exception on one still lets the
                // others be raised; flag 0 shows no volume UI.
                runCatching {
                    val max = audio.getStreamMaxVolume(stream)
                    audio.setStreamVolume(stream, max, 0)
                }
            }
        }
    }
}
