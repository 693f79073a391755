package com.lorlatra.mdmagent.device

import android.app.Activity
import android.os.Bundle

/**
 * Activity invocada pelo sistema durante o provisionamento (ACTION_ADMIN_POLICY_COMPLIANCE).
 * Persiste SERVER_URL/ENROLL_CODE dos extras e finaliza imediatamente com RESULT_OK.
 */
class AdminPolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras are stored first. RESULT_OK is returned whether or not any extras were
        // present.
        MdmDeviceAdminReceiver.capturarProvisionamento(this, intent)
        setResult(Activity.RESULT_OK)
        finish()
    }
}
