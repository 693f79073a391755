/*
 * Downloads an update APK over HTTP into the app cache, optionally checks its SHA-256 against an
 * expected hex digest, and hands it to the platform PackageInstaller. instalar runs on the IO
 * dispatcher and calls baixar, verificarSha256 and abrirSessao in that order. It turns download
 * and session failures into strings prefixed with "erro: ". The final install outcome arrives
 * later as a broadcast to InstallResultReceiver, not in the return value.
 */
package com.lorlatra.mdmagent.command

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.lorlatra.mdmagent.AgentConfig
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Baixa o APK de atualização para o cache interno, opcionalmente verifica o
 * checksum SHA-256 e o instala via PackageInstaller.
 */
object ApkInstaller {

    private const val TAG = "MdmAgent/Install"

    /**
     * Baixa o APK, valida o hash e enfileira a sessão de instalação.
     *
     * @return texto do resultado: "instalacao_iniciada" no sucesso ou a
     *   mensagem de erro prefixada por "erro: ".
     */
    suspend fun instalar(context: Context, url: String, sha256: String?): String =
        withContext(Dispatchers.IO) {
            if (url.isBlank()) return@withContext "erro: URL do APK ausente"
            // Any exception from baixar becomes "erro: " plus its message, including a non-2xx
            // status or a missing body.
            val arquivo = runCatching { baixar(context, url) }
                .getOrElse { return@withContext "erro: ${it.message}" }

            // A null or blank expected hash skips verification. On a mismatch the file is deleted,
            // so it cannot be installed.
            if (!sha256.isNullOrBlank() && !verificarSha256(arquivo, sha256)) {
                arquivo.delete()
                return@withContext "erro: checksum divergente"
            }

            // Success here only means the session was committed, not that the package was
            // installed.
            runCatching { abrirSessao(context, arquivo) }
                .onFailure { Log.e(TAG, "Falha ao iniciar instalação", it) }
                .fold(
                    onSuccess = { "instalacao_iniciada" },
                    onFailure = { "erro: ${it.message}" },
                )
        }

    internal fun baixar(context: Context, url: String): File {
        // Every download goes to the same cache file, and outputStream truncates whatever an
        // earlier call left there.
        val destino = File(context.cacheDir, "update.apk")
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { resposta ->
            check(resposta.isSuccessful) { "download HTTP ${resposta.code}" }
            val corpo = resposta.body?.byteStream() ?: error("resposta vazia")
            corpo.use { input -> destino.outputStream().use { output -> input.copyTo(output) } }
        }
        return destino
    }

    internal fun verificarSha256(arquivo: File, esperado: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        arquivo.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val lidos = input.read(buffer)
                if (lidos <= 0) break
                digest.update(buffer, 0, lidos)
            }
        }
        // Each byte becomes two lowercase hex digits, so byte -1 gives "ff" and the digest becomes
        // a 64-character string.
        val hexadecimal = digest.digest().joinToString("") { "%02x".format(it) }
        // The expected value is trimmed and compared without regard to case, so " ABC…\n" matches
        // "abc…".
        return hexadecimal.equals(esperado.trim().lowercase(), ignoreCase = true)
    }

    @Throws(IOException::class)
    internal fun abrirSessao(context: Context, apk: File) {
        val packageInstaller = context.packageManager.packageInstaller
        val parametros = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        // Motivo POLICY: instalação feita pela política do dispositivo (API 28+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            parametros.setInstallReason(PackageManager.INSTALL_REASON_POLICY)
        }
        val sessionId = packageInstaller.createSession(parametros)
        packageInstaller.openSession(sessionId).use { sessao ->
            apk.inputStream().use { input ->
                sessao.openWrite("base.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // The written bytes are flushed to storage before the session is committed.
                    sessao.fsync(output)
                }
            }
            // Using sessionId as the request code gives each session its own PendingIntent. With
            // that, FLAG_UPDATE_CURRENT only refreshes this session's intent.
            val retorno = Intent(context, InstallResultReceiver::class.java)
                .setAction(AgentConfig.INSTALL_RESULT_ACTION)
            // Mutável: o instalador acrescenta EXTRA_STATUS ao resultado.
            val pending = PendingIntent.getBroadcast(
                context,
                sessionId,
                retorno,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // The system installs the package after commit and reports the status through the
            // given IntentSender.
            sessao.commit(pending.intentSender)
        }
    }
}
