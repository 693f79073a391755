package com.lorlatra.mdmagent.work

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.lorlatra.mdmagent.AgentConfig
import com.lorlatra.mdmagent.MdmApp
import com.lorlatra.mdmagent.R
import com.lorlatra.mdmagent.command.CommandExecutor
import com.lorlatra.mdmagent.data.Ack
import com.lorlatra.mdmagent.data.AgentPrefs
import com.lorlatra.mdmagent.data.ApiClient
import com.lorlatra.mdmagent.data.AppStatus
import com.lorlatra.mdmagent.data.CheckinRequest
import com.lorlatra.mdmagent.data.EnrollRequest
import com.lorlatra.mdmagent.data.EventRequest
import com.lorlatra.mdmagent.data.Outbox
import com.lorlatra.mdmagent.device.Bateria
import com.lorlatra.mdmagent.device.DeviceInfo
import com.lorlatra.mdmagent.device.Kiosk
import com.lorlatra.mdmagent.device.MdmDeviceAdminReceiver
import com.lorlatra.mdmagent.device.PermissionHelper
import com.lorlatra.mdmagent.device.Politicas
import com.lorlatra.mdmagent.location.LocationHelper
import kotlinx.coroutines.delay

/**
 * Worker de check-in do agente, agendado pelo [CheckinScheduler].
 *
 * Fluxo:
 *  1. Aplica as políticas e tenta conceder a permissão de localização.
 *  2. Se ainda não está vinculado, tenta o enrollment com o código pendente.
 *  3. Monta o payload (tipo SNAPSHOT se passou da hora, senão HEARTBEAT leve).
 *  4. Faz o check-in. Em sucesso: executa os comandos recebidos, reporta-os via ACK
 *     e reagenda se o intervalo mudou.
 *  5. Em falha: enfileira o payload no outbox para reenvio futuro.
 */
class CheckinWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    private val prefs = AgentPrefs(applicationContext)

    /** Informações para rodar o worker em primeiro plano (notificação discreta). */
    override suspend fun getForegroundInfo(): ForegroundInfo = foreground()

    private fun foreground(): ForegroundInfo {
        val notif = NotificationCompat.Builder(applicationContext, MdmApp.CANAL_SYNC)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(applicationContext.getString(R.string.notif_titulo))
            .setContentText(applicationContext.getString(R.string.notif_texto))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From Android Q the foreground service type is passed, so location access stays allowed
        // while the worker runs in the foreground.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                AgentConfig.NOTIF_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            ForegroundInfo(AgentConfig.NOTIF_ID, notif)
        }
    }

    override suspend fun doWork(): Result {
        // Tenta rodar em primeiro plano; falhas são ignoradas.
        runCatching { setForeground(foreground()) }

        // Políticas aplicadas em todo ciclo.
        Politicas.aplicar(applicationContext)

        // Tenta conceder a permissão de localização automaticamente.
        PermissionHelper.autoConcederLocalizacao(applicationContext)

        if (!prefs.enrolled) return tentarEnroll()
        return sincronizar()
    }

    // ----- Enrollment inicial -----

    private suspend fun tentarEnroll(): Result {
        val codigo = prefs.pendingCode
        // Returning success without a code avoids a WorkManager retry with backoff.
        if (codigo.isNullOrBlank()) {
            // Sem código: nada a fazer agora.
            return Result.success()
        }
        val api = ApiClient(prefs.serverUrl)
        val resp = api.enroll(
            EnrollRequest(
                codigo = codigo,
                nome = DeviceInfo.hostname(),
                serial = DeviceInfo.serial(applicationContext),
                modelo = DeviceInfo.modelo(),
                fabricante = DeviceInfo.fabricante(),
                versaoSo = DeviceInfo.versaoSo(),
                hostname = DeviceInfo.hostname(),
            )
        )
        return resp.fold(
            onSuccess = { body ->
                if (!body.ok || body.token.isNullOrBlank()) {
                    prefs.ultimoErro = "enroll recusado: " + (body.erro ?: "código inválido/expirado")
                    // An enroll refused by the server is final. Transport errors return retry
                    // instead.
                    Result.failure()
                } else {
                    prefs.token = body.token
                    // dispositivoId falls back to 0 when the server omits it.
                    prefs.dispositivoId = body.dispositivoId ?: 0
                    body.intervaloHeartbeatSeg?.let { prefs.heartbeatSeg = it }
                    body.intervaloSnapshotSeg?.let { prefs.snapshotSeg = it }
                    // The code is cleared only after the token is stored, so a failed enroll keeps
                    // it for the next attempt.
                    prefs.pendingCode = null // limpa o código localmente
                    // The interval used here may have just been replaced by the server's value.
                    CheckinScheduler.agendar(applicationContext, prefs.heartbeatSeg)
                    // Já sincroniza logo após vincular.
                    sincronizar()
                }
            },
            onFailure = {
                prefs.ultimoErro = "enroll: " + it.message
                Result.retry()
            },
        )
    }

    // ----- Ciclo de sincronização -----

    private suspend fun sincronizar(): Result {
        val api = ApiClient(prefs.serverUrl, prefs.token)
        val tipo = if (deveSnapshot()) "SNAPSHOT" else "HEARTBEAT"

        // Localização só é coletada no snapshot.
        val loc: Location? = if (tipo == "SNAPSHOT") {
            LocationHelper.localizacaoAtual(applicationContext)
        } else null

        val bat = DeviceInfo.bateria(applicationContext)
        val payload = CheckinRequest(
            tipo = tipo,
            hostname = DeviceInfo.hostname(),
            serial = DeviceInfo.serial(applicationContext),
            modelo = DeviceInfo.modelo(),
            fabricante = DeviceInfo.fabricante(),
            versaoSo = DeviceInfo.versaoSo(),
            bateriaPct = bat?.pct,
            bateriaCarregando = bat?.carregando,
            deviceOwner = PermissionHelper.isDeviceOwner(applicationContext),
            kioskAtivo = Kiosk.estaAtivo(applicationContext),
            versaoAgente = "1.2.5",
            latitude = loc?.latitude,
            longitude = loc?.longitude,
            fonte = if (loc != null) "GPS" else null,
            precisaoMetros = loc?.accuracy?.takeUnless { it.isNaN() }?.toInt(),
            apps = appsGerenciados().ifEmpty { null },
            pushToken = prefs.pushToken,
        )

        val resp = api.checkin(payload)
        val body = resp.getOrElse { e ->
            prefs.ultimoErro = "check-in: " + (e.message ?: "erro")
            // 401: descarta o token local.
            if (e.message?.contains("HTTP 401") == true) prefs.token = null
            // The payload is queued before retrying so its data is kept. drenarOutbox resends it
            // after a later successful check-in.
            Outbox(applicationContext).adicionar(api.serializar(payload))
            return Result.retry()
        }
        // A refusal with ok=false from the server ends with failure and is not retried, unlike
        // transport errors.
        if (!body.ok) {
            prefs.ultimoErro = "check-in recusado: " + (body.erro ?: "erro")
            return Result.failure()
        }
        prefs.ultimoErro = null
        prefs.lastCheckinAt = System.currentTimeMillis()
        // lastSnapshotAt moves only on success, so a failed snapshot is tried again on the next
        // cycle.
        if (tipo == "SNAPSHOT") prefs.lastSnapshotAt = System.currentTimeMillis()

        // Executa comandos e reporta a confirmação (ACK).
        val executor = CommandExecutor(applicationContext)
        val acks = mutableListOf<Ack>()
        var locAtual = loc
        // Commands run in the order the server sent them, and the acks keep that order.
        for (cmd in body.comandos) {
            val exec = executor.executar(cmd)
            acks.add(Ack(comandoId = cmd.id, resultado = exec.resultado))
            // O comando pode trazer uma nova localização para reportar.
            if (exec.location != null) locAtual = exec.location
        }

        // Se houve ACKs ou nova localização, manda um segundo check-in somente para
        // reportar (ACKs e/ou localização), respeitando o intervalo mínimo.
        if (acks.isNotEmpty() || locAtual != loc) {
            esperarRateLimit()
            val ackPayload = CheckinRequest(
                tipo = "HEARTBEAT",
                hostname = DeviceInfo.hostname(),
                latitude = locAtual?.latitude,
                longitude = locAtual?.longitude,
                fonte = if (locAtual != null && locAtual != loc) "COMANDO" else null,
                acks = acks.ifEmpty { null },
            )
            // Any failure, thrown or returned, counts as not ok, and the report payload is queued
            // instead.
            val ok = runCatching { api.checkin(ackPayload).getOrNull()?.ok == true }.getOrDefault(false)
            if (ok) prefs.lastCheckinAt = System.currentTimeMillis() else
                runCatching { Outbox(applicationContext).adicionar(api.serializar(ackPayload)) }
        }

        // Reagenda se o servidor mandou um intervalo diferente.
        body.intervaloHeartbeatSeg?.let { novo ->
            if (novo != prefs.heartbeatSeg) {
                prefs.heartbeatSeg = novo
                CheckinScheduler.agendar(applicationContext, novo)
            }
        }
        // The snapshot interval is read only in deveSnapshot, so changing it needs no reschedule.
        body.intervaloSnapshotSeg?.let { prefs.snapshotSeg = it }

        // Eventos de telemetria (início do agente, bateria).
        enviarEventosPendentes(api, bat)

        // Se o Kiosk estava configurado e não está ativo, reaplica.
        reaplicarKioskSeNecessario()

        // Melhor esforço para drenar a fila offline.
        drenarOutbox(api)
        return Result.success()
    }

    /**
     * Envia eventos de telemetria.
     * "Bateria": detecta queda do percentual e alcance do nível crítico.
     */
    private suspend fun enviarEventosPendentes(api: ApiClient, bat: Bateria?) {
        // ----- Início do agente: reportado uma única vez -----
        if (!prefs.bootRegistrado) {
            // The flag is set before sending, and enviarEvento swallows errors, so a failed BOOT
            // event is not sent again.
            prefs.bootRegistrado = true
            enviarEvento(
                api, "CHECKIN", "Agente iniciado (aparelho ligado ou app aberto).", codigo = "BOOT",
                severidade = "INFO",
                dados = mapOf(
                    "modelo" to DeviceInfo.modelo(),
                    "android" to DeviceInfo.versaoSo(),
                    "device_owner" to PermissionHelper.isDeviceOwner(applicationContext).toString(),
                    "knox" to DeviceInfo.ehSamsung().toString(),
                ),
            )
        }

        bat ?: return
        val pct = bat.pct
        val anterior = prefs.ultimoPctBateria
        // The reading is stored before any event is sent, so the next cycle compares against it
        // even if sending fails.
        prefs.ultimoPctBateria = pct
        // A stored value outside 0..100 skips the drop check. Only a fall of 20 points or more
        // between cycles is reported, for example 60% to 38% is a drop of 22.
        if (anterior in 0..100 && pct < anterior) {
            val queda = anterior - pct
            if (queda >= 20) {
                enviarEvento(
                    api, "BATERIA", "Bateria caiu de $anterior% para $pct%.",
                    codigo = "QUEDA_BATERIA",
                    severidade = if (pct <= 15) "CRITICO" else "INFO",
                    dados = mapOf("de" to anterior.toString(), "para" to pct.toString()),
                )
            }
        }
        // This fires only when the level crosses from above 15% to 15% or below. It is sent once
        // per descent, not on every cycle while the level stays low.
        if (pct <= 15 && anterior > 15) {
            enviarEvento(
                api, "BATERIA", "Bateria em nível crítico ($pct%).", codigo = "BATERIA_CRITICA",
                severidade = "AVISO", dados = mapOf("pct" to pct.toString()),
            )
        }
    }

    private suspend fun enviarEvento(
        api: ApiClient, tipo: String, mensagem: String,
        codigo: String, severidade: String, dados: Map<String, String>? = null,
    ) {
        runCatching {
            api.evento(
                EventRequest(tipo, mensagem, codigo, severidade, dados)
            )
        }
    }

    /** Reaplica a whitelist do Kiosk se está configurado mas hoje não está ativo. */
    private fun reaplicarKioskSeNecessario() {
        if (!prefs.kioskAtivo) return                       // kiosk não configurado
        if (!Kiosk.suporta(applicationContext)) return      // sem suporte
        if (Kiosk.estaAtivo(applicationContext)) return     // já está tudo certo
        Kiosk.configurarWhitelist(
            applicationContext,
            prefs.kioskPacotes.toList(),
            prefs.kioskPermitirSair,
        )
    }

    // ----- Helpers -----

    private fun deveSnapshot(): Boolean {
        val ult = prefs.lastSnapshotAt
        // A zero timestamp forces a snapshot. Otherwise, with snapshotSeg 3600 the limit is
        // 3,600,000 ms.
        if (ult == 0L) return true
        val limite = prefs.snapshotSeg * 1000L
        return System.currentTimeMillis() - ult >= limite
    }

    /** Garante >= 5s desde o último check-in. */
    private suspend fun esperarRateLimit() {
        val desde = System.currentTimeMillis() - prefs.lastCheckinAt
        val faltam = AgentConfig.RATE_LIMIT_SEG * 1000L - desde
        // The extra 500 ms is a margin on top of the 5 s minimum. Example: a last check-in 3,200
        // ms ago gives 1,800 ms missing, so the wait is 2,300 ms. With no earlier check-in the gap
        // is large and there is no wait.
        if (faltam > 0) delay(faltam + 500)
    }

    /**
     * Status dos apps gerenciados: INSTALADO, BLOQUEADO (oculto pelo device admin)
     * ou REMOVIDO (pacote não encontrado).
     */
    private fun appsGerenciados(): List<AppStatus> {
        val pm = applicationContext.packageManager
        var gerenciados: Set<String> = prefs.managedPackages

        // Quando solicitado, reporta uma vez todos os apps de usuário instalados.
        if (prefs.reportarApps) {
            prefs.reportarApps = false
            // For this one report the set is replaced by every non-system app, while
            // prefs.managedPackages stays unchanged. The flag is cleared first, so this happens
            // once even if the check-in fails.
            gerenciados = pm.getInstalledApplications(0)
                .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
                .map { it.packageName }
                .toSet()
        }

        val dpm = applicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        val admin = ComponentName(applicationContext, MdmDeviceAdminReceiver::class.java)

        return gerenciados.map { pkg ->
            try {
                // Hidden packages count as uninstalled for the user; without this flag they read REMOVIDO.
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.MATCH_UNINSTALLED_PACKAGES.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                }
                val nome = info.applicationInfo?.let { ai ->
                    runCatching { pm.getApplicationLabel(ai).toString() }.getOrNull()
                }
                // A missing DevicePolicyManager or any error while reading the hidden state
                // reports INSTALADO.
                val estado = if (runCatching { dpm?.isApplicationHidden(admin, pkg) == true }.getOrDefault(false))
                    "BLOQUEADO" else "INSTALADO"
                AppStatus(pkg, estado, info.versionName, nome)
            } catch (_: Throwable) {
                // Pacote não existe mais -> app foi removido enquanto gerenciado.
                AppStatus(pkg, "REMOVIDO", null, null)
            }
        }
    }

    /** Tenta reenviar payloads enfileirados offline (melhor esforço). */
    private suspend fun drenarOutbox(api: ApiClient) {
        val pendentes = Outbox(applicationContext).drenar()
        for (json in pendentes) {
            // Entries that fail to parse are skipped.
            val payload = runCatching { api.desserializarCheckin(json) }.getOrNull() ?: continue
            esperarRateLimit()
            val ok = api.checkin(payload).isSuccess
            if (ok) prefs.lastCheckinAt = System.currentTimeMillis() else Outbox(applicationContext).adicionar(json)
        }
    }
}
