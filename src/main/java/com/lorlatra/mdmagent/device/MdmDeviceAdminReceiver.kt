package com.lorlatra.mdmagent.device

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import com.lorlatra.mdmagent.AgentConfig
import com.lorlatra.mdmagent.data.AgentPrefs
import com.lorlatra.mdmagent.work.CheckinScheduler

/**
 * Device Admin do agente — o receiver que o sistema aciona quando o admin é ativado e quando o
 * provisionamento termina. Em ambos os casos captura os extras de provisionamento.
 */
class MdmDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        capturarProvisionamento(context, intent)
    }

    /**
     * The same capture runs here as in onEnabled. Repeating it only rewrites prefs with non-blank
     * values.
     */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        capturarProvisionamento(context, intent)
    }

    companion object {
        /**
         * Copia SERVER_URL e o código de cadastro do provisionamento para as preferências. Procura
         * primeiro no PersistableBundle de admin extras, depois num Bundle de mesmo nome e, por fim,
         * nos extras diretos do intent. Com código de cadastro presente, dispara a sincronização.
         */
        fun capturarProvisionamento(context: Context, intent: Intent?) {
            if (intent == null) return
            val prefs = AgentPrefs(context)
            // The key is read both as Bundle and as PersistableBundle, because the stored type
            // depends on the delivery path. A getter of the wrong type yields null.
            val extrasIntent: Bundle? = intent.getBundleExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
            )
            val extrasPersistable: PersistableBundle? = intent.getParcelableExtra<Parcelable>(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
            ) as? PersistableBundle

            // The PersistableBundle is checked first, then the Bundle, then a direct extra. The
            // first non-null value wins even if it is blank.
            val serverUrl = extrasPersistable?.getString(AgentConfig.EXTRA_SERVER_URL)
                ?: extrasIntent?.getString(AgentConfig.EXTRA_SERVER_URL)
                ?: intent.getStringExtra(AgentConfig.EXTRA_SERVER_URL)

            val pendingCode = extrasPersistable?.getString(AgentConfig.EXTRA_ENROLL_CODE)
                ?: extrasIntent?.getString(AgentConfig.EXTRA_ENROLL_CODE)
                ?: intent.getStringExtra(AgentConfig.EXTRA_ENROLL_CODE)

            // Blank or missing values never overwrite what is already stored.
            if (!serverUrl.isNullOrBlank()) prefs.serverUrl = serverUrl
            if (!pendingCode.isNullOrBlank()) prefs.pendingCode = pendingCode

            // A sync starts only when an enrollment code arrived. A URL alone is just saved.
            if (!pendingCode.isNullOrBlank()) CheckinScheduler.sincronizarAgora(context)
        }
    }
}
