/*
 * Drives MainActivity and the provisioning entry points under Robolectric. It covers activation
 * with a code, refused and failed activation, manual sync, local reset, the status line,
 * permission requests, kiosk lock task on resume, and the capture of server URL and enroll code.
 * Each test works the screen through its views (set text, click), then checks three things: prefs,
 * the request bodies recorded for a path via enviados, and the work queue via trabalhos. prefs,
 * app, the server replies set with responder and the other helpers are inherited from Base.
 * Replies must be queued before the click that sends the request.
 */
package com.lorlatra.mdmagent

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.widget.EditText
import com.lorlatra.mdmagent.device.AdminPolicyComplianceActivity
import com.lorlatra.mdmagent.device.GetProvisioningModeActivity
import com.lorlatra.mdmagent.device.MdmDeviceAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TelaTest : Base() {
    /**
     * setup() runs the activity through create, start and resume. The controller is returned
     * rather than the activity, so tests can later pause, resume or deliver newIntent.
     */
    private fun abrir(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun digitarEAtivar(tela: Activity, codigo: String) {
        tela.findViewById<EditText>(R.id.campoCodigo).setText(codigo)
        tela.findViewById<View>(R.id.botaoAtivar).performClick()
        // After the click, ate is given the condition that botaoAtivar is enabled again, so the
        // assertions that follow read state after the enroll exchange.
        ate { tela.findViewById<View>(R.id.botaoAtivar).isEnabled }
    }

    @Test
    fun ativacaoGuardaTokenEAgendaCheckin() {
        // The reply carries 1200 s heartbeat and 7200 s snapshot intervals; the asserts below
        // check that each reaches prefs unchanged.
        responder("enroll/", """{"ok":true,"token":"t1","dispositivo_id":42,
            "intervalo_heartbeat_seg":1200,"intervalo_snapshot_seg":7200}""")
        val tela = abrir().get()
        digitarEAtivar(tela, "ABC123")
        // The recorded field's toString can carry JSON quotes, so they are trimmed before
        // comparing with the typed code.
        assertEquals("ABC123", enviados("enroll/").single()["codigo"].toString().trim('"'))
        assertEquals("t1", prefs.token)
        assertEquals(42L, prefs.dispositivoId)
        assertEquals(1200, prefs.heartbeatSeg)
        assertEquals(7200, prefs.snapshotSeg)
        assertNull(prefs.pendingCode)
        assertEquals(app.getString(R.string.msg_ativado_fmt, 42L), texto(tela, R.id.mensagem))
        val fila = trabalhos()
        // A 1200 s heartbeat becomes a 1 200 000 ms repeat interval on the only periodic job. The
        // next line checks that a one-time job was queued as well.
        assertEquals(1200_000L, fila.single { it.periodicityInfo != null }.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(fila.any { it.periodicityInfo == null })
    }

    @Test
    fun ativacaoRecusadaOuSemRede() {
        val tela = abrir().get()
        responder("enroll/", """{"ok":false,"erro":"código expirado"}""")
        digitarEAtivar(tela, "VELHO")
        assertEquals(app.getString(R.string.msg_servidor_fmt, "código expirado"), texto(tela, R.id.mensagem))
        // After a refusal the field keeps the typed code, so the user can retry without retyping.
        assertEquals("VELHO", texto(tela, R.id.campoCodigo))

        // The 503 has a plain-text body; startsWith is used because the message may carry more
        // text after the formatted prefix.
        responder("enroll/", "indisponível", 503)
        digitarEAtivar(tela, "VELHO")
        assertTrue(texto(tela, R.id.mensagem).startsWith(app.getString(R.string.msg_falha_fmt, "HTTP 503")))
        // Both attempts reached the server, yet neither stored a token.
        assertEquals(2, enviados("enroll/").size)
        assertNull(prefs.token)
        assertEquals(app.getString(R.string.status_pendente), texto(tela, R.id.status))
    }

    @Test
    fun sincronizarAgora() {
        val tela = abrir().get()
        tela.findViewById<View>(R.id.botaoSincronizar).performClick()
        // With no token the click only shows msg_ative_primeiro.
        assertEquals(app.getString(R.string.msg_ative_primeiro), texto(tela, R.id.mensagem))

        matricular()
        tela.findViewById<View>(R.id.botaoSincronizar).performClick()
        ate { texto(tela, R.id.mensagem) == app.getString(R.string.msg_sync_ok) }
        assertTrue(enviados("checkin/").any { it["tipo"] == null }) // HEARTBEAT, the default

        // Two 401 replies are queued for checkin. After them the token is cleared and the status
        // returns to pending.
        repeat(2) { responder("checkin/", "{}", 401) }
        tela.findViewById<View>(R.id.botaoSincronizar).performClick()
        ate { texto(tela, R.id.mensagem) == app.getString(R.string.msg_sessao_expirada) }
        assertNull(prefs.token)
        assertEquals(app.getString(R.string.status_pendente), texto(tela, R.id.status))
    }

    @Test
    fun reativarLimpaSoOLocal() {
        matricular()
        val tela = abrir().get()
        // All queued work must finish first, so no background request changes painel.requestCount
        // between the count taken below and the check after the click.
        ate { trabalhos().all { it.state.isFinished } }
        prefs.ultimoErro = "x"
        val pedidos = painel.requestCount
        tela.findViewById<View>(R.id.botaoReativar).performClick()
        // An unchanged request count shows that reactivation clears only local state: token,
        // ultimoErro and the code field.
        assertEquals(pedidos, painel.requestCount)
        assertNull(prefs.token)
        assertNull(prefs.ultimoErro)
        assertEquals("", texto(tela, R.id.campoCodigo))
        assertEquals(app.getString(R.string.msg_reativar), texto(tela, R.id.mensagem))
        assertEquals(app.getString(R.string.status_pendente), texto(tela, R.id.status))
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.botaoAtivar).visibility)
    }

    @Test
    fun linhaDeStatus() {
        donoDoAparelho()
        matricular()
        // Setting lastCheckinAt before opening makes the status line use status_ultimo_fmt.
        // Formatting it with an empty argument yields its fixed prefix, which startsWith checks
        // without the timestamp text.
        prefs.lastCheckinAt = 1_700_000_000_000L
        val tela = abrir().get()
        assertEquals(app.getString(R.string.diag_fmt, "1.2.5", "sim", "sim", "sim", "inativo"), texto(tela, R.id.versao))
        assertTrue(texto(tela, R.id.status).startsWith(app.getString(R.string.status_ultimo_fmt, "")))
        // Once enrolled, the Ativar button is hidden.
        assertEquals(View.GONE, tela.findViewById<View>(R.id.botaoAtivar).visibility)
    }

    @Test
    fun pedidosDePermissao() {
        val tela = abrir().get()
        val pedido = shadowOf(tela).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS),
            pedido.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, so only fine location is
        // granted. The next request the activity makes is for background location alone.
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(0, -1, -1))
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(tela).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun quiosqueNaRetomada() {
        donoDoAparelho()
        prefs.kioskAtivo = true
        prefs.kioskPacotes = mutableSetOf("com.exemplo.caixa")
        val controle = abrir()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // With kiosk on at open, the lock task packages equal the stored set and the activity is
        // in lock task.
        assertEquals(listOf("com.exemplo.caixa"), dpm.getLockTaskPackages(admin).toList())
        assertTrue(shadowOf(controle.get()).isLockTask)

        prefs.kioskAtivo = false
        // The shadow reports LOCKED, so on resume the activity sees lock task active; with
        // kioskAtivo now false, it leaves lock task.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED)
        controle.pause().resume()
        assertFalse(shadowOf(controle.get()).isLockTask)
    }

    @Test
    fun capturaDoProvisionamento() {
        val chaveUrl = AgentConfig.EXTRA_SERVER_URL
        val chaveCodigo = AgentConfig.EXTRA_ENROLL_CODE
        val extras = PersistableBundle().apply { putString(chaveUrl, "https://a/api/"); putString(chaveCodigo, "P1") }
        // The receiver reads URL and code from the admin extras bundle of DEVICE_ADMIN_ENABLED,
        // storing both and queuing one job.
        MdmDeviceAdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))
        assertEquals("https://a/api/" to "P1", prefs.serverUrl to prefs.pendingCode)
        assertEquals(1, trabalhos().size)

        val bundle = Bundle().apply { putString(chaveCodigo, "P2") }
        // The compliance activity gets a plain Bundle holding only the code: it replaces P1 with
        // P2, keeps the URL and answers RESULT_OK.
        val compliance = Robolectric.buildActivity(AdminPolicyComplianceActivity::class.java,
            Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).resultCode)
        assertEquals("https://a/api/" to "P2", prefs.serverUrl to prefs.pendingCode)

        // A blank URL extra is ignored, so the stored URL stays while code P3 from the launch
        // intent is taken.
        val controle = abrir(Intent().putExtra(chaveCodigo, "P3").putExtra(chaveUrl, " "))
        assertEquals("https://a/api/" to "P3", prefs.serverUrl to prefs.pendingCode)
        // newIntent with only a URL updates the URL and keeps code P3.
        controle.newIntent(Intent().putExtra(chaveUrl, "https://b/api/"))
        assertEquals("https://b/api/" to "P3", prefs.serverUrl to prefs.pendingCode)
        assertEquals(3, trabalhos().size)
    }

    @Test
    fun modoDeProvisionamento() {
        // modo adds the allowed-modes list only when modes are given. It runs
        // GetProvisioningModeActivity, requires RESULT_OK and returns its result intent.
        fun modo(vararg permitidos: Int, extras: PersistableBundle? = null): Intent {
            val intent = Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
            if (permitidos.isNotEmpty()) intent.putIntegerArrayListExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, ArrayList(permitidos.toList()))
            val tela = Robolectric.buildActivity(GetProvisioningModeActivity::class.java, intent).setup().get()
            assertEquals(Activity.RESULT_OK, shadowOf(tela).resultCode)
            return shadowOf(tela).resultIntent
        }
        val extras = PersistableBundle().apply { putString(AgentConfig.EXTRA_ENROLL_CODE, "P1") }
        // With no allowed list, fully managed is chosen and the admin extras, with code P1, are
        // passed back.
        val total = modo(extras = extras)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            total.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertEquals("P1", total.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)!!.getString(AgentConfig.EXTRA_ENROLL_CODE))
        // When fully managed is among the allowed modes, it wins over managed profile.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, modo(
            DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
        ).getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        // Without fully managed, the personal-device profile mode wins over plain managed profile.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE_ON_PERSONAL_DEVICE, modo(
            DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE_ON_PERSONAL_DEVICE,
            DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
        ).getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
    }
}
