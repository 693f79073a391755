package com.lorlatra.mdmagent.device

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle

/**
 * Activity chamada pelo sistema no provisionamento para escolher o modo. Devolve
 * FULLY_MANAGED_DEVICE quando permitido (ou quando o sistema não informa a lista); senão o primeiro
 * modo oferecido. Reencaminha o bundle de admin extras recebido, sem lê-lo.
 */
class GetProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val allowed = intent.getIntegerArrayListExtra(
            DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
        )
        // A null list means the system gave no restriction, so fully managed is chosen.
        val mode = if (allowed == null || allowed.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)) {
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
        } else {
            // Otherwise the first mode the system allows is used.
            allowed.first()
        }

        val result = Intent()
        val adminExtras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
        )
        // The bundle is passed back unchanged. This keeps SERVER_URL and ENROLL_CODE in the flow
        // for capturarProvisionamento.
        if (adminExtras != null) {
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras)
        }
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, mode)
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
