package com.lorlatra.mdmagent.device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/** Políticas reaplicadas a cada inicialização e a cada ciclo de check-in (só como Device Owner). */
object Politicas {

    fun aplicar(context: Context) {
        if (!Kiosk.suporta(context)) return
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        // O agente não pode ser desinstalado.
        runCatching { dpm.setUninstallBlocked(admin, context.packageName, true) }
    }
}
