package com.lorlatra.mdmagent.device

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Estado do Device Owner e das permissões de localização do agente. */
object PermissionHelper {

    fun isDeviceOwner(context: Context): Boolean = Kiosk.suporta(context)

    /** Localização em primeiro plano: precisa ou aproximada. */
    fun temPermissaoLocalizacao(context: Context): Boolean =
        concedida(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            concedida(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Abaixo do Android 10 a permissão de primeiro plano já vale em segundo plano. */
    fun temPermissaoLocalizacaoFundo(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            concedida(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            temPermissaoLocalizacao(context)
        }

    /** Como Device Owner, o agente concede a si mesmo as permissões de localização. */
    fun autoConcederLocalizacao(context: Context) {
        if (!isDeviceOwner(context)) return
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        val permissoes = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissoes += Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }
        for (permissao in permissoes) {
            runCatching {
                dpm.setPermissionGrantState(
                    admin, context.packageName, permissao,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                )
            }
        }
    }

    private fun concedida(context: Context, permissao: String): Boolean =
        ContextCompat.checkSelfPermission(context, permissao) == PackageManager.PERMISSION_GRANTED
}
