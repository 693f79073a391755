package com.lorlatra.mdmagent.command

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.lorlatra.mdmagent.work.CheckinScheduler

/**
 * Recebe o desfecho de uma instalação via PackageInstaller.
 * Após uma instalação BEM-SUCEDIDA, força um check-in.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The -999 fallback is not a PackageInstaller status, so an intent without EXTRA_STATUS is
        // never taken as success.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val mensagem = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "Resultado da instalação: status=$status msg=$mensagem")

        // Failures and pending user confirmation are only logged; only STATUS_SUCCESS triggers a
        // check-in.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Sincroniza imediatamente após a instalação bem-sucedida.
            CheckinScheduler.sincronizarAgora(context)
        }
    }

    companion object {
        private const val TAG = "MdmAgent/Install"
    }
}
