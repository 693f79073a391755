package com.lorlatra.mdmagent.device

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build

/**
 * Kiosk via Lock Task Mode. Exige que o app seja Device Owner para configurar a whitelist e travar.
 */
object Kiosk {

    /** O app é Device Owner (suporta kiosk completo via whitelist). */
    fun suporta(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return false
        return dpm.isDeviceOwnerApp(context.packageName)
    }

    /** O dispositivo está em Lock Task Mode agora. */
    fun estaAtivo(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // Both pinned and locked states count as active.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /**
     * Como Device Owner, registra a whitelist de pacotes permitidos durante o Lock Task. Com lista
     * vazia, permite só o próprio MDM. No-op fora de Device Owner.
     */
    fun configurarWhitelist(
        context: Context,
        pacotes: List<String>,
        permitirSair: Boolean,
    ): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return false
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        // An empty list would leave no app runnable in lock task, so the agent's own package is
        // the fallback. distinct() drops repeats, e.g. [a, a] becomes [a].
        val permitidos = (pacotes.ifEmpty { listOf(context.packageName) })
            .distinct()
            .toTypedArray()
        return runCatching {
            dpm.setLockTaskPackages(admin, permitidos)
            // setLockTaskFeatures exists only from API 28. On older versions only the package
            // whitelist is applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // HOME keeps the Home button usable so the user can leave. NONE disables every
                // lock task system feature.
                val feats = if (permitirSair) DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                    else DevicePolicyManager.LOCK_TASK_FEATURE_NONE
                dpm.setLockTaskFeatures(admin, feats)
            }
            true
        }.getOrDefault(false)
    }

    /** Pacotes atualmente na whitelist (para auditoria). */
    fun pacotesPermitidos(context: Context): List<String> {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return emptyList()
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        // A null result from the platform and any exception both map to an empty list.
        return runCatching { dpm.getLockTaskPackages(admin)?.toList() ?: emptyList() }
            .getOrDefault(emptyList())
    }

    /**
     * Entra em Lock Task Mode na activity informada. Sem Device Owner não faz nada e devolve false.
     */
    fun travar(activity: Activity): Boolean {
        // Lock task is started only as Device Owner, where the whitelist applies.
        if (!suporta(activity)) return false
        return runCatching {
            activity.startLockTask()
            true
        }.getOrDefault(false)
    }

    /** Sai do Lock Task Mode. */
    fun destravar(activity: Activity): Boolean = runCatching {
        activity.stopLockTask()
        true
    }.getOrDefault(false)

    /**
     * Oculta os pacotes listados via setApplicationHidden e, opcionalmente, também os suspende via
     * setPackagesSuspended. No-op fora de Device Owner; cada chamada fica isolada em runCatching,
     * então um pacote que falha não impede os demais.
     */
    fun aplicarKnox(context: Context, pacotesBloqueados: List<String>, suspender: Boolean) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        for (pacote in pacotesBloqueados) {
            // Hiding and suspending are attempted separately, so a failed hide still lets the
            // suspend run.
            runCatching { dpm.setApplicationHidden(admin, pacote, true) }
            if (suspender) runCatching {
                // One package per call keeps a failure on one name from affecting the rest.
                dpm.setPackagesSuspended(admin, arrayOf(pacote), true)
            }
        }
    }

    /**
     * Snapshot consolidado para o check-in / diagnóstico.
     */
    fun resumo(context: Context): Triple<Boolean, Boolean, List<String>> {
        val suporta = suporta(context)
        val ativo = estaAtivo(context)
        // The whitelist is only queried as Device Owner. Otherwise the list is empty.
        val permitidos = if (suporta) pacotesPermitidos(context) else emptyList()
        return Triple(suporta, ativo, permitidos)
    }
}
