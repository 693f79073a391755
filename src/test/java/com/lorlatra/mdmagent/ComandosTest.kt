package com.lorlatra.mdmagent

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.location.LocationManager
import android.media.AudioManager
import android.view.View
import com.lorlatra.mdmagent.alert.MensagemActivity
import com.lorlatra.mdmagent.command.CommandExecutor
import com.lorlatra.mdmagent.command.InstallResultReceiver
import com.lorlatra.mdmagent.data.CommandDto
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import java.io.File
import java.security.MessageDigest

class ComandosTest : Base() {
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)

    private fun executar(tipo: String, payload: String? = null): JsonObject = runBlocking {
        CommandExecutor(app).executar(CommandDto(1, tipo, payload?.let { Json.parseToJsonElement(it) })).resultado
    }

    private fun resposta(r: JsonObject) = r.txt("mensagem") ?: r.txt("erro")

    @Test
    fun comandosDoCheckinSaoConfirmadosEmOrdem() {
        matricular()
        prefs.lastSnapshotAt = System.currentTimeMillis()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        posicao()
        responder("checkin/", """{"ok":true,"comandos":[{"id":1,"tipo":"PING"},{"id":2,"tipo":"FORCE_SYNC"},
            {"id":3,"tipo":"LOCALIZAR_AGORA"},{"id":4,"tipo":"FORMATAR"}]}""")
        ciclo()
        val relatorio = enviados("checkin/").single { it["acks"] != null }
        val acks = relatorio["acks"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("1", "2", "3", "4"), acks.map { it.txt("comando_id") })
        val resultados = acks.map { it["resultado"]!!.jsonObject }
        assertEquals(listOf("true", "true", "true", "false"), resultados.map { it.txt("ok") })
        assertEquals("pong", resultados[0].txt("mensagem"))
        assertEquals("sincronização forçada", resultados[1].txt("mensagem"))
        assertEquals(listOf("-23.5", "-46.6", "12"),
            listOf("latitude", "longitude", "precisao_metros").map { resultados[2].txt(it) })
        assertEquals("comando desconhecido: FORMATAR", resultados[3].txt("erro"))
        assertEquals(listOf("-23.5", "COMANDO"), listOf(relatorio.txt("latitude"), relatorio.txt("fonte")))
        assertEquals(2, trabalhos().count { it.periodicityInfo == null })
    }

    @Test
    fun controleDoAparelho() {
        donoDoAparelho()
        assertEquals("bloqueado", resposta(executar("BLOQUEAR")))
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
        assertEquals("keyguard liberado", resposta(executar("LIBERAR")))
        assertEquals("wipe iniciado", resposta(executar("WIPE")))
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)

        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.DEVICE_POLICY_SERVICE)
        for (tipo in listOf("BLOQUEAR", "LIBERAR", "WIPE")) {
            assertEquals("device policy indisponível", resposta(executar(tipo)))
        }
    }

    @Test
    fun localizarSemPermissaoOuSemPosicao() {
        assertEquals("permissão de localização não concedida", resposta(executar("LOCALIZAR_AGORA")))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals("false", executar("LOCALIZAR_AGORA").txt("ok"))
    }

    @Test
    fun ocultarEMostrarApps() {
        donoDoAparelho()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.exemplo.jogo"
            applicationInfo = ApplicationInfo().apply { packageName = "com.exemplo.jogo" }
        })
        assertEquals("listando aplicativos", resposta(executar("LISTAR_APPS")))
        assertTrue(prefs.reportarApps)
        assertEquals("aplicativo removido (ocultado)", resposta(executar("REMOVER_APP", """{"pacote":"com.exemplo.jogo"}""")))
        assertTrue(dpm.isApplicationHidden(admin, "com.exemplo.jogo"))
        assertEquals(setOf("com.exemplo.jogo"), prefs.managedPackages)
        assertEquals("aplicativo desbloqueado", resposta(executar("LIBERAR_APP", """{"pacote":"com.exemplo.jogo"}""")))
        assertFalse(dpm.isApplicationHidden(admin, "com.exemplo.jogo"))
        for (tipo in listOf("REMOVER_APP", "LIBERAR_APP", "INSTALAR_APP")) {
            assertEquals("pacote ausente", resposta(executar(tipo, "{}")))
        }
    }

    @Test
    fun quiosque() {
        assertEquals("aparelho não é Device Owner", resposta(executar("KIOSK_LIGAR")))
        donoDoAparelho()
        prefs.kioskPacotes = mutableSetOf("com.exemplo.salvo")
        executar("KIOSK_LIGAR")
        assertEquals(listOf("com.exemplo.salvo"), dpm.getLockTaskPackages(admin).toList())
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin))

        assertEquals("quiosque configurado com 2 pacote(s) (usuário pode sair)", resposta(
            executar("KIOSK_LIGAR", """{"pacotes":" com.a, ,com.b ","permitir_sair":true}""")))
        assertEquals(listOf("com.a", "com.b"), dpm.getLockTaskPackages(admin).toList())
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, dpm.getLockTaskFeatures(admin))
        assertEquals(setOf("com.a", "com.b") to true, prefs.kioskPacotes to prefs.kioskAtivo)

        assertEquals("quiosque desativado", resposta(executar("KIOSK_DESLIGAR")))
        assertFalse(prefs.kioskAtivo)
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
    }

    @Test
    fun instalarApp() {
        val apk = "conteúdo do apk".toByteArray()
        val hash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val url = painel.url("/arquivos/app.apk")
        responder("/arquivos/app.apk", String(apk))
        assertEquals("instalacao_iniciada", resposta(executar("INSTALAR_APP",
            """{"pacote":"com.exemplo.novo","url":"$url","sha256":"${hash.uppercase()}"}""")))
        // the system's part: the installer fills the session's result into the app's PendingIntent
        val sessao = app.packageManager.packageInstaller.mySessions.single().sessionId
        PendingIntent.getBroadcast(app, sessao, Intent(app, InstallResultReceiver::class.java)
            .setAction(AgentConfig.INSTALL_RESULT_ACTION), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        ate { trabalhos().size == 1 }
        assertEquals(setOf("com.exemplo.novo"), prefs.managedPackages)

        responder("/arquivos/app.apk", "outro conteúdo")
        assertEquals("erro: checksum divergente", resposta(executar("INSTALAR_APP",
            """{"pacote":"com.exemplo.novo","url":"$url","sha256":"$hash"}""")))
        assertFalse(File(app.cacheDir, "update.apk").exists())
        responder("/arquivos/falta.apk", "", 404)
        assertEquals("erro: download HTTP 404", resposta(executar("INSTALAR_APP",
            """{"pacote":"com.exemplo.novo","url":"${painel.url("/arquivos/falta.apk")}"}""")))

        // without a URL: the system cannot install this package (installExistingPackage is false)
        donoDoAparelho()
        assertEquals("sem URL de APK", resposta(executar("INSTALAR_APP", """{"pacote":"com.exemplo.novo"}""")))
    }

    @Test
    fun mensagemNaTelaCheia() {
        val audio = app.getSystemService(AudioManager::class.java)
        assertEquals("mensagem exibida", resposta(executar("MENSAGEM", """{"texto":"Devolva o aparelho"}""")))
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        val nm = app.getSystemService(NotificationManager::class.java)
        val alerta = shadowOf(nm).getNotification(AgentConfig.ALERTA_NOTIF_ID)
        assertEquals(AgentConfig.CANAL_ALERTA, alerta.channelId)
        assertNotNull(alerta.fullScreenIntent)

        val aberta = shadowOf(app).nextStartedActivity
        assertEquals(MensagemActivity::class.java.name, aberta.component!!.className)
        val tela = Robolectric.buildActivity(MensagemActivity::class.java, aberta).setup().get()
        assertEquals("Devolva o aparelho", texto(tela, R.id.textoMensagem))
        tela.findViewById<View>(R.id.botaoOk).performClick()
        assertNull(shadowOf(nm).getNotification(AgentConfig.ALERTA_NOTIF_ID))
        assertTrue(tela.isFinishing)

        assertEquals("texto ausente", resposta(executar("MENSAGEM", "{}")))
    }
}
