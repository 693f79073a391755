/*
 * Keeps the agent's settings and running state in an encrypted SharedPreferences file and exposes
 * each entry as a Kotlin property that reads with a default and writes through the asynchronous
 * apply(). The store is opened once per instance with a master key from Android Keystore.
 * Preference names are encrypted with AES-256-SIV, which is deterministic, so a name still finds
 * its entry, and values are encrypted with AES-256-GCM. Set-valued entries are copied on read, so
 * a change must be written back as a whole set, as registrarPacoteGerenciado does. Enrollment is
 * judged only from the stored token.
 */
package com.lorlatra.mdmagent.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lorlatra.mdmagent.AgentConfig

/**
 * Armazenamento persistente do agente, em SharedPreferences criptografados com Android Keystore.
 */
class AgentPrefs(context: Context) {

    /**
     * Opening the encrypted store needs the Keystore key and the file, so this runs once when each
     * AgentPrefs is constructed and is reused by every property.
     */
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            AgentConfig.PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null)
            ?: "https://agent-server.example/api/"
        set(v) { prefs.edit().putString(KEY_SERVER_URL, v.trim()).apply() }

    /**
     * Setting null makes SharedPreferences remove the key, so the getter then returns null and
     * enrolled becomes false.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) { prefs.edit().putString(KEY_TOKEN, v).apply() }

    /**
     * A value of 0 means no device id has been stored yet.
     */
    var dispositivoId: Long
        get() = prefs.getLong(KEY_DEVICE_ID, 0L)
        set(v) { prefs.edit().putLong(KEY_DEVICE_ID, v).apply() }

    var pendingCode: String?
        get() = prefs.getString(KEY_PENDING_CODE, null)
        set(v) { prefs.edit().putString(KEY_PENDING_CODE, v).apply() }

    /**
     * The AgentConfig default is returned until a value is written, and the same holds for
     * snapshotSeg.
     */
    var heartbeatSeg: Int
        get() = prefs.getInt(KEY_HEARTBEAT, AgentConfig.DEFAULT_HEARTBEAT_SEG)
        set(v) { prefs.edit().putInt(KEY_HEARTBEAT, v).apply() }

    var snapshotSeg: Int
        get() = prefs.getInt(KEY_SNAPSHOT, AgentConfig.DEFAULT_SNAPSHOT_SEG)
        set(v) { prefs.edit().putInt(KEY_SNAPSHOT, v).apply() }

    /**
     * Reads 0 until a check-in time has been stored, and lastSnapshotAt does the same.
     */
    var lastCheckinAt: Long
        get() = prefs.getLong(KEY_LAST_CHECKIN, 0L)
        set(v) { prefs.edit().putLong(KEY_LAST_CHECKIN, v).apply() }

    var lastSnapshotAt: Long
        get() = prefs.getLong(KEY_LAST_SNAPSHOT, 0L)
        set(v) { prefs.edit().putLong(KEY_LAST_SNAPSHOT, v).apply() }

    /** Token de notificação push. */
    var pushToken: String?
        get() = prefs.getString(KEY_PUSH_TOKEN, null)
        set(v) { prefs.edit().putString(KEY_PUSH_TOKEN, v).apply() }

    /** Último erro operacional resumido. */
    var ultimoErro: String?
        get() = prefs.getString(KEY_ULTIMO_ERRO, null)
        set(v) { prefs.edit().putString(KEY_ULTIMO_ERRO, v).apply() }

    /** Se o catálogo de apps instalados é reportado ao servidor. */
    var reportarApps: Boolean
        get() = prefs.getBoolean(KEY_REPORTAR_APPS, false)
        set(v) { prefs.edit().putBoolean(KEY_REPORTAR_APPS, v).apply() }

    /** Modo quiosque ativo. */
    var kioskAtivo: Boolean
        get() = prefs.getBoolean(KEY_KIOSK_ATIVO, false)
        set(v) { prefs.edit().putBoolean(KEY_KIOSK_ATIVO, v).apply() }

    /** Pacotes permitidos no quiosque. */
    var kioskPacotes: MutableSet<String>
        get() = prefs.getStringSet(KEY_KIOSK_PACOTES, mutableSetOf())!!.toMutableSet()
        set(v) { prefs.edit().putStringSet(KEY_KIOSK_PACOTES, v).apply() }

    /** Deixa o usuário sair do quiosque manualmente. */
    var kioskPermitirSair: Boolean
        get() = prefs.getBoolean(KEY_KIOSK_SAIR, false)
        set(v) { prefs.edit().putBoolean(KEY_KIOSK_SAIR, v).apply() }

    /** Indica se o evento de inicialização já foi registrado. */
    var bootRegistrado: Boolean
        get() = prefs.getBoolean(KEY_BOOT, false)
        set(v) { prefs.edit().putBoolean(KEY_BOOT, v).apply() }

    /** Nível de bateria (%) registrado por último; -1 se ainda não houver. */
    var ultimoPctBateria: Int
        get() = prefs.getInt(KEY_ULTIMA_BATERIA, -1)
        set(v) { prefs.edit().putInt(KEY_ULTIMA_BATERIA, v).apply() }

    /** Pacotes gerenciados por este agente. */
    var managedPackages: MutableSet<String>
        get() = prefs.getStringSet(KEY_MANAGED, mutableSetOf())!!.toMutableSet()
        set(v) { prefs.edit().putStringSet(KEY_MANAGED, v).apply() }

    /**
     * True only for a non-null token with at least one non-whitespace character, so "" or "   "
     * counts as not enrolled.
     */
    val enrolled: Boolean get() = !token.isNullOrBlank()

    /**
     * A blank name is ignored. A duplicate leaves the set unchanged, but the set is still written
     * back.
     */
    fun registrarPacoteGerenciado(pacote: String) {
        if (pacote.isBlank()) return
        // The getter returns a fresh copy, so the add below changes nothing on disk until the
        // assignment on the next line stores the whole set.
        val atual = managedPackages
        atual.add(pacote)
        managedPackages = atual
    }

    /**
     * These strings are the names stored on disk. Renaming one makes existing values unreachable,
     * and the getter then returns its default.
     */
    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_DEVICE_ID = "dispositivo_id"
        private const val KEY_PENDING_CODE = "pending_code"
        private const val KEY_HEARTBEAT = "heartbeat_seg"
        private const val KEY_SNAPSHOT = "snapshot_seg"
        private const val KEY_LAST_CHECKIN = "last_checkin_at"
        private const val KEY_LAST_SNAPSHOT = "last_snapshot_at"
        private const val KEY_PUSH_TOKEN = "push_token"
        private const val KEY_ULTIMO_ERRO = "ultimo_erro"
        private const val KEY_REPORTAR_APPS = "reportar_apps"
        private const val KEY_KIOSK_ATIVO = "kiosk_ativo"
        private const val KEY_KIOSK_PACOTES = "kiosk_pacotes"
        private const val KEY_KIOSK_SAIR = "kiosk_permitir_sair"
        private const val KEY_BOOT = "boot_registrado"
        private const val KEY_ULTIMA_BATERIA = "ultima_bateria_pct"
        private const val KEY_MANAGED = "managed_packages"
    }
}
