/*
 * Robolectric tests of app start-up and of the first screen, on the Base harness: the channels and
 * scheduled work after MdmApp starts, and MainActivity's check that refuses activation without a
 * code.
 */
package com.lorlatra.mdmagent

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.view.View
import androidx.work.WorkManager
import com.lorlatra.mdmagent.device.MdmDeviceAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AppTest : Base() {
    @Test
    fun inicioDoApp() {
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(MdmApp.CANAL_SYNC))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(AgentConfig.CANAL_ALERTA).importance)

        // Device owner and enrolment are set before onCreate runs again, since the launch that
        // created the channels happened before the test.
        donoDoAparelho()
        matricular()
        (app as MdmApp).onCreate()
        val periodico = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AgentConfig.WORK_CHECKIN).get()
        // 900_000 ms is 15 minutes.
        assertEquals(900_000L, periodico.single().periodicityInfo!!.repeatIntervalMillis)
        assertTrue(app.getSystemService(DevicePolicyManager::class.java)
            .isUninstallBlocked(ComponentName(app, MdmDeviceAdminReceiver::class.java), app.packageName))
    }

    @Test
    fun telaAbrePendenteEExigeCodigo() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.status_pendente), texto(tela, R.id.status))
        // The URL field is filled from the prefs URL that Base points at the mock panel.
        assertEquals(prefs.serverUrl, texto(tela, R.id.campoUrl))
        tela.findViewById<View>(R.id.botaoAtivar).performClick()
        assertEquals(app.getString(R.string.erro_campos), texto(tela, R.id.mensagem))
        // No request reached the panel, so the field check comes before any network call.
        assertEquals(0, painel.requestCount)
    }
}
