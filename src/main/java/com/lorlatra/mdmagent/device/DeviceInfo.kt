package com.lorlatra.mdmagent.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings

/**
 * Coleta de identificadores e status do dispositivo. As leituras que podem falhar ficam envolvidas
 * em runCatching; campo que não pôde ser obtido volta vazio.
 */
object DeviceInfo {

    /** Nome do host no servidor — usa o modelo do aparelho. */
    fun hostname(): String = Build.MODEL ?: "android"

    fun fabricante(): String = Build.MANUFACTURER ?: ""
    fun modelo(): String = Build.MODEL ?: ""
    fun versaoSo(): String = Build.VERSION.RELEASE ?: ""

    /** Serial de hardware quando a ROM libera; senão ANDROID_ID. */
    @SuppressLint("HardwareIds")
    fun serial(context: Context): String {
        // getSerial throws without privileged access, and that failure falls through to
        // ANDROID_ID.
        val hw = runCatching { Build.getSerial() }.getOrNull()
        // Some ROMs return "unknown" instead of throwing, so that value is also rejected.
        if (!hw.isNullOrBlank() && hw != "unknown") return hw
        return runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull() ?: ""
    }

    /** Nível e estado da bateria, ou null se indisponível. */
    fun bateria(context: Context): Bateria? {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return null
        val pct = runCatching { bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) }.getOrNull()
            ?: -1
        // Any value outside 0..100, including the -1 fallback, means no usable reading, so null is
        // returned instead of a bogus percentage.
        if (pct !in 0..100) return null
        val carregando = runCatching {
            // A null receiver on the sticky ACTION_BATTERY_CHANGED just returns the last
            // broadcast, so there is nothing to unregister.
            val st = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // FULL counts as charging, matching the meaning of Bateria.carregando.
            st == BatteryManager.BATTERY_STATUS_CHARGING ||
                st == BatteryManager.BATTERY_STATUS_FULL
        }.getOrDefault(false)
        return Bateria(pct, carregando)
    }

    /** Indica se o fabricante é Samsung. */
    fun ehSamsung(): Boolean = fabricante().equals("samsung", ignoreCase = true)
}
