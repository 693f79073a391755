/*
 * Carries out remote commands from the server and turns each outcome into a CommandResult whose
 * JSON always holds an "ok" flag. executar picks one private handler from the exact command type
 * string. Handlers read string fields from the optional payload with campo. Handlers that need the
 * DevicePolicyManager return a failure when it is absent. Several handlers turn thrown exceptions
 * into failure results with runCatching. State that later commands rely on, such as the kiosk
 * whitelist, its exit flag and active flag, managed packages and the app-report request, is kept
 * in AgentPrefs.
 */
package com.lorlatra.mdmagent.command

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.lorlatra.mdmagent.alert.Alerta
import com.lorlatra.mdmagent.data.AgentPrefs
import com.lorlatra.mdmagent.data.CommandDto
import com.lorlatra.mdmagent.device.DeviceInfo
import com.lorlatra.mdmagent.device.Kiosk
import com.lorlatra.mdmagent.device.MdmDeviceAdminReceiver
import com.lorlatra.mdmagent.device.PermissionHelper
import com.lorlatra.mdmagent.location.LocationHelper
import com.lorlatra.mdmagent.work.CheckinScheduler
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Executa um comando remoto do servidor e devolve o resultado.
 */
class CommandExecutor(private val context: Context) {

    private val prefs = AgentPrefs(context)
    /**
     * The safe cast leaves this null when the service is missing, and each handler that uses it
     * checks for null first and returns a failure instead of throwing.
     */
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
    /**
     * Names this agent's admin receiver; every DevicePolicyManager call below that takes an admin
     * argument passes this component.
     */
    private val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)

    /**
     * Matching is exact and case-sensitive, so "ping" falls to the else branch. A command without
     * a payload makes campo yield null, which the handlers report as a missing field.
     */
    suspend fun executar(cmd: CommandDto): CommandResult = when (cmd.tipo) {
        "WIPE" -> wipe()
        "BLOQUEAR" -> bloquear()
        "LIBERAR" -> liberar()
        "FORCE_SYNC" -> forcarSync()
        "MENSAGEM" -> mensagem(cmd)
        "LOCALIZAR_AGORA" -> localizar()
        "PING" -> sucesso("pong")
        "LISTAR_APPS" -> listarApps()
        "REMOVER_APP" -> remover(cmd.payload?.campo("pacote"))
        "LIBERAR_APP" -> liberarApp(cmd.payload?.campo("pacote"))
        "INSTALAR_APP" -> instalar(
            pacote = cmd.payload?.campo("pacote"),
            url = cmd.payload?.campo("url"),
            sha256 = cmd.payload?.campo("sha256"),
        )
        "KIOSK_LIGAR" -> ligarKiosk(cmd)
        "KIOSK_DESLIGAR" -> desligarKiosk()
        else -> falha("comando desconhecido: ${cmd.tipo}")
    }

    /** Ativa o modo quiosque com a whitelist vinda do payload (ou a já salva). */
    private fun ligarKiosk(cmd: CommandDto): CommandResult {
        if (!Kiosk.suporta(context)) return falha("aparelho não é Device Owner")
        // Splits a comma list, trims it and drops blanks, so "a, b,,c " gives [a, b, c]. An empty
        // or missing field falls back to the whitelist already saved in prefs.
        val lista = cmd.payload?.campo("pacotes").orEmpty()
            .split(",").map { it.trim() }.filter { it.isNotBlank() }
            .ifEmpty { prefs.kioskPacotes.toList() }

        // permitir_sair ausente ou inválido no payload → quiosque bloqueado.
        val permitirSair = cmd.payload?.campo("permitir_sair")?.toBooleanStrictOrNull()
            ?: false

        // Prefs are written only after the whitelist is applied, so a failed configuration keeps
        // the previously saved kiosk state.
        return if (Kiosk.configurarWhitelist(context, lista, permitirSair)) {
            prefs.kioskPacotes = lista.toMutableSet()
            prefs.kioskPermitirSair = permitirSair
            prefs.kioskAtivo = true
            val modo = if (permitirSair) " (usuário pode sair)" else " (bloqueado)"
            sucesso("quiosque configurado com ${lista.size} pacote(s)$modo")
        } else {
            falha("não foi possível configurar a whitelist do quiosque")
        }
    }

    private fun desligarKiosk(): CommandResult {
        // The flag is cleared before the whitelist is restored, so kiosk is marked off even if
        // restoring fails. An exception counts as success through getOrElse { true }, and only a
        // false return reports a failure.
        prefs.kioskAtivo = false
        // Restaura a whitelist para só o nosso app.
        val ok = runCatching { Kiosk.configurarWhitelist(context, listOf(context.packageName), true) }
            .getOrElse { true }
        return if (ok) sucesso("quiosque desativado") else falha("falha ao desativar o quiosque")
    }

    /** Marca que a lista de apps deve ser reportada ao servidor. */
    private fun listarApps(): CommandResult {
        // Only sets a flag, and the result reports success as soon as the flag is stored.
        prefs.reportarApps = true
        return sucesso("listando aplicativos")
    }

    /**
     * Liberar = desativar o keyguard do aparelho.
     */
    private fun liberar(): CommandResult {
        val d = dpm ?: return falha("device policy indisponível")
        return runCatching {
            // Passing true turns the keyguard off for this admin.
            d.setKeyguardDisabled(admin, true)
            sucesso("keyguard liberado")
        }.getOrElse { falha(it.message ?: "falha ao liberar") }
    }

    /**
     * Força uma sincronização imediata com o servidor e devolve um resumo do aparelho.
     */
    private fun forcarSync(): CommandResult {
        val bateria = DeviceInfo.bateria(context)
        // Destructuring is by position, so the order of resumo's components must stay device
        // owner, kiosk active, packages.
        val (deviceOwner, kioskAtivo, pacotes) = Kiosk.resumo(context)
        // Device state is read before the sync is requested, and an exception here is not caught,
        // so it reaches executar's caller.
        CheckinScheduler.sincronizarAgora(context)
        val resultado = buildJsonObject {
            put("ok", true)
            put("mensagem", "sincronização forçada")
            put("hostname", DeviceInfo.hostname())
            put("versao_so", DeviceInfo.versaoSo())
            put("device_owner", deviceOwner)
            put("kiosk_ativo", kioskAtivo)
            put("samsung_knox", DeviceInfo.ehSamsung())
            putJsonArray("kiosk_pacotes") { pacotes.forEach { add(it) } }
            // The battery fields are left out entirely when no reading is available.
            if (bateria != null) {
                put("bateria_pct", bateria.pct)
                put("bateria_carregando", bateria.carregando)
            }
        }
        return CommandResult(resultado)
    }

    /** Instala um app: se veio URL, baixa+valida+abre instalador; senão (app já no aparelho) habilita. */
    private suspend fun instalar(pacote: String?, url: String?, sha256: String?): CommandResult {
        // A blank package is rejected before it is registered as managed.
        if (pacote.isNullOrBlank()) return falha("pacote ausente")
        // Registra o app como gerenciado pelo servidor.
        prefs.registrarPacoteGerenciado(pacote)
        // Sem URL = o APK já está no aparelho; só falta habilitar.
        if (url.isNullOrBlank()) {
            val d = dpm
            // installExistingPackage needs API 28 (P) or later. A thrown exception and a false
            // return both become the same "sem URL de APK" failure.
            if (d != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val preparado = runCatching { d.installExistingPackage(admin, pacote) }
                return if (preparado.getOrDefault(false)) sucesso("pacote existente habilitado")
                else falha("sem URL de APK")
            }
            return falha("sem URL de APK (requer Android 9 ou superior)")
        }
        // Baixa/valida e abre o instalador do sistema.
        val resultado = ApkInstaller.instalar(context, url, sha256)
        // The installer reports through a plain string, and only a prefix of "erro" makes it a
        // failure.
        return if (resultado.startsWith("erro")) falha(resultado) else sucesso(resultado)
    }

    /**
     * Remover um app = ocultar. O app continua no aparelho,
     * mas some do launcher e fica inacessível.
     */
    private fun remover(pacote: String?): CommandResult {
        if (pacote.isNullOrBlank()) return falha("pacote ausente")
        // The package is registered as managed even when the policy service is missing or hiding
        // fails.
        prefs.registrarPacoteGerenciado(pacote)
        val d = dpm ?: return falha("device policy indisponível")
        return runCatching {
            // A false return, such as when the package cannot be hidden, becomes a failure without
            // an exception.
            if (d.setApplicationHidden(admin, pacote, true)) sucesso("aplicativo removido (ocultado)")
            else falha("não foi possível remover")
        }.getOrElse { falha(it.message ?: "falha ao remover") }
    }

    /** Desocultar = voltar um app oculto a ficar visível e utilizável. */
    private fun liberarApp(pacote: String?): CommandResult {
        // Unlike remover, unhiding does not register the package as managed.
        if (pacote.isNullOrBlank()) return falha("pacote ausente")
        val d = dpm ?: return falha("device policy indisponível")
        return runCatching {
            if (d.setApplicationHidden(admin, pacote, false)) sucesso("aplicativo desbloqueado")
            else falha("não foi possível desbloquear")
        }.getOrElse { falha(it.message ?: "falha ao desbloquear") }
    }

    private fun wipe(): CommandResult {
        val d = dpm ?: return falha("device policy indisponível")
        return runCatching {
            // Flags 0 asks for a plain data wipe with no extra options. Success is reported as
            // soon as the call returns.
            d.wipeData(0)
            sucesso("wipe iniciado")
        }.getOrElse { falha(it.message ?: "falha no wipe") }
    }

    private fun bloquear(): CommandResult {
        val d = dpm ?: return falha("device policy indisponível")
        // lockNow locks the screen at once, and a failure such as missing admin rights is returned
        // as the exception message.
        return runCatching { d.lockNow(); sucesso("bloqueado") }
            .getOrElse { falha(it.message ?: "falha ao bloquear") }
    }

    private suspend fun localizar(): CommandResult {
        // The permission is checked first, so LocationHelper is only asked for a fix when location
        // access has been granted.
        if (!PermissionHelper.temPermissaoLocalizacao(context)) {
            return falha("permissão de localização não concedida")
        }
        val location = LocationHelper.localizacaoAtual(context)
            ?: return falha("localização indisponível (GPS desligado ou sem sinal)")
        return CommandResult(
            resultado = buildJsonObject {
                put("ok", true)
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                // Precision is left out when accuracy is NaN, and toInt truncates it, so 12.7 m is
                // sent as 12.
                if (!location.accuracy.isNaN()) put("precisao_metros", location.accuracy.toInt())
            },
            location = location,
        )
    }

    private fun mensagem(cmd: CommandDto): CommandResult {
        // An empty but present text is still shown, and only a missing payload or field fails.
        val texto = cmd.payload?.campo("texto") ?: return falha("texto ausente")
        Alerta.mostrar(context, texto)
        return sucesso("mensagem exibida")
    }

    /**
     * Success results carry "mensagem", while falha below puts the text under "erro" with ok
     * false.
     */
    private fun sucesso(mensagem: String) =
        CommandResult(buildJsonObject { put("ok", true); put("mensagem", mensagem) })

    private fun falha(mensagem: String) =
        CommandResult(buildJsonObject { put("ok", false); put("erro", mensagem) })

    /** Lê um campo string do payload JSON do comando. */
    private fun JsonElement.campo(chave: String): String? =
        runCatching { jsonObject[chave]?.jsonPrimitive?.content }.getOrNull()
}
