package com.lorlatra.mdmagent.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorlatra.mdmagent.data.AgentPrefs
import com.lorlatra.mdmagent.work.CheckinScheduler

/**
 * Recebe o token FCM e mensagens “silenciosas” do servidor (quando houver).
 */
class MdmMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val prefs = AgentPrefs(this)
        // Stored even before enrollment; a sync runs only once the device is enrolled.
        prefs.pushToken = token
        if (prefs.enrolled) CheckinScheduler.sincronizarAgora(this)
    }

    /**
     * The payload is never read; any message just triggers a check-in.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Mensagem recebida => força um check-in.
        if (AgentPrefs(this).enrolled) CheckinScheduler.sincronizarAgora(this)
    }
}
