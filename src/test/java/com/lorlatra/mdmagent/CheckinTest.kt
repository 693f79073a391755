/*
 * Tests of the check-in cycle run end to end through Base.ciclo: enrolment with a pending code,
 * snapshot and heartbeat payloads, refusals and expired sessions, managed-app status, rescheduling
 * from server intervals, battery events, the outbox for failed check-ins, and syncs asked for by
 * push and install results. Each test sets device state through shadows and AgentPrefs, queues
 * panel answers per path, runs cycles and checks the recorded requests, work states and prefs.
 */
package com.lorlatra.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.BatteryManager
import android.os.Bundle
import androidx.work.WorkInfo.State
import com.google.firebase.messaging.RemoteMessage
import com.lorlatra.mdmagent.command.InstallResultReceiver
import com.lorlatra.mdmagent.push.MdmMessagingService
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class CheckinTest : Base() {

    private fun bateria(pct: Int) = shadowOf(app.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, pct)

    /**
     * A shadow package with version 2.0; sistema sets FLAG_SYSTEM, which the full app report is
     * expected to leave out.
     */
    private fun instalar(pacote: String, sistema: Boolean = false) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pacote
            versionName = "2.0"
            applicationInfo = ApplicationInfo().apply {
                packageName = pacote
                if (sistema) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })

    @Test
    fun enrollComCodigoPendente() {
        // A pending code makes the cycle enroll first.
        prefs.pendingCode = "P1"
        responder("enroll/", """{"ok":false,"erro":"expirado"}""")
        // ok false is final: the work FAILED and the panel's erro is kept after the prefix enroll
        // recusado:.
        assertEquals(State.FAILED, ciclo().state)
        assertEquals("enroll recusado: expirado", prefs.ultimoErro)

        responder("enroll/", "fora do ar", 503)
        // An HTTP 503 is a retry instead: the work stays ENQUEUED after its attempt.
        assertEquals(State.ENQUEUED, ciclo().state)

        // The accepted answer stores token and id, clears the pending code, and the same run goes
        // on to a check-in.
        responder("enroll/", """{"ok":true,"token":"t9","dispositivo_id":9}""")
        assertEquals(State.SUCCEEDED, ciclo().state)
        assertEquals("t9" to 9L, prefs.token to prefs.dispositivoId)
        assertNull(prefs.pendingCode)
        assertEquals("P1", enviados("enroll/").last().txt("codigo"))
        assertTrue(enviados("checkin/").isNotEmpty())
    }

    @Test
    fun checkinLevaOEstadoDoAparelho() {
        matricular()
        donoDoAparelho()
        bateria(80)
        prefs.pushToken = "push1"
        prefs.kioskAtivo = true
        prefs.kioskPacotes = mutableSetOf("com.exemplo.caixa")
        posicao()

        assertEquals(State.SUCCEEDED, ciclo().state)
        // Exactly one check-in, a snapshot, since this test has not set lastSnapshotAt.
        val snapshot = enviados("checkin/").single()
        // precisao_metros 12 comes from accuracy 12.7, cut rather than rounded; kiosk_ativo is
        // false although prefs.kioskAtivo was set to true.
        assertEquals(
            listOf("SNAPSHOT", "-23.5", "-46.6", "GPS", "12", "80", "true", "false", "push1"),
            listOf("tipo", "latitude", "longitude", "fonte", "precisao_metros", "bateria_pct",
                "device_owner", "kiosk_ativo", "push_token").map { snapshot.txt(it) })
        assertTrue(prefs.lastCheckinAt > 0 && prefs.lastSnapshotAt > 0)
        // a saved kiosk that is not active is configured again
        assertEquals(listOf("com.exemplo.caixa"),
            app.getSystemService(DevicePolicyManager::class.java).getLockTaskPackages(admin).toList())

        // A cycle right after the snapshot sends a heartbeat without tipo or location.
        ciclo()
        val heartbeat = enviados("checkin/").last()
        assertNull(heartbeat.txt("tipo"))
        assertNull(heartbeat.txt("latitude"))
    }

    @Test
    fun checkinRecusadoOuSessaoExpirada() {
        matricular()
        // An ok false check-in fails the work, stores the error with the check-in recusado: prefix
        // and leaves lastCheckinAt at 0.
        responder("checkin/", """{"ok":false,"erro":"aparelho bloqueado"}""")
        assertEquals(State.FAILED, ciclo().state)
        assertEquals("check-in recusado: aparelho bloqueado", prefs.ultimoErro)
        assertEquals(0L, prefs.lastCheckinAt)

        // 401 clears the token while the work stays ENQUEUED for a retry.
        responder("checkin/", "{}", 401)
        assertEquals(State.ENQUEUED, ciclo().state)
        assertNull(prefs.token)
    }

    @Test
    fun appsGerenciados() {
        donoDoAparelho()
        matricular()
        // A fresh lastSnapshotAt keeps this a heartbeat, which still carries the apps list.
        prefs.lastSnapshotAt = System.currentTimeMillis()
        instalar("com.exemplo.visivel")
        instalar("com.exemplo.oculto")
        instalar("com.exemplo.sistema", sistema = true)
        app.getSystemService(DevicePolicyManager::class.java).setApplicationHidden(admin, "com.exemplo.oculto", true)
        // One visible, one hidden and one not installed, reported as INSTALADO, BLOQUEADO and
        // REMOVIDO.
        prefs.managedPackages = mutableSetOf("com.exemplo.visivel", "com.exemplo.oculto", "com.exemplo.sumido")

        fun apps() = enviados("checkin/").last()["apps"]!!.jsonArray.associate {
            it.jsonObject.txt("pacote") to it.jsonObject.txt("status")
        }
        ciclo()
        assertEquals(mapOf("com.exemplo.visivel" to "INSTALADO", "com.exemplo.oculto" to "BLOQUEADO",
            "com.exemplo.sumido" to "REMOVIDO"), apps())

        // reportarApps asks for every app: the system app and the missing one are left out, the
        // flag is reset after sending, and the managed set keeps its 3 entries.
        prefs.reportarApps = true
        ciclo()
        val todos = apps()
        assertEquals("INSTALADO", todos["com.exemplo.visivel"])
        assertFalse("com.exemplo.sistema" in todos || "com.exemplo.sumido" in todos)
        assertFalse(prefs.reportarApps)
        assertEquals(3, prefs.managedPackages.size)
    }

    @Test
    fun novoIntervaloReagenda() {
        matricular()
        fun intervalo() = trabalhos().single { it.periodicityInfo != null }.periodicityInfo!!.repeatIntervalMillis
        // 1800 s becomes a 1_800_000 ms period; the snapshot interval is stored but does not set
        // the period.
        responder("checkin/", """{"ok":true,"intervalo_heartbeat_seg":1800,"intervalo_snapshot_seg":600}""")
        ciclo()
        assertEquals(1800 to 600, prefs.heartbeatSeg to prefs.snapshotSeg)
        assertEquals(1_800_000L, intervalo())

        // 60 s ends as 900_000 ms, 15 minutes, the shortest period a periodic work can take.
        responder("checkin/", """{"ok":true,"intervalo_heartbeat_seg":60}""")
        ciclo()
        assertEquals(900_000L, intervalo())
    }

    @Test
    fun eventosDeTelemetria() {
        matricular()
        // ultimoPctBateria is the previous reading: 60 to 38 is expected to give QUEDA_BATERIA,
        // then 20 to 15 BATERIA_CRITICA.
        prefs.ultimoPctBateria = 60
        bateria(38)
        ciclo()
        prefs.ultimoPctBateria = 20
        bateria(15)
        ciclo()
        // BOOT comes once, on the first cycle only.
        assertEquals(listOf("BOOT", "QUEDA_BATERIA", "BATERIA_CRITICA"), enviados("event/").map { it.txt("codigo") })
        val queda = enviados("event/")[1]
        assertEquals(listOf("BATERIA", "INFO", "60", "38"),
            listOf(queda.txt("evento"), queda.txt("severidade"), queda["dados"]!!.jsonObject.txt("de"),
                queda["dados"]!!.jsonObject.txt("para")))
        assertEquals(15, prefs.ultimoPctBateria)
    }

    @Test
    fun outboxReenviaDepoisDeUmCheckinBom() {
        matricular()
        prefs.lastSnapshotAt = System.currentTimeMillis()
        bateria(50)
        // A 503 check-in is kept as one line in outbox.jsonl and the work retries.
        responder("checkin/", "fora do ar", 503)
        assertEquals(State.ENQUEUED, ciclo().state)
        val outbox = File(app.filesDir, "outbox.jsonl")
        assertEquals(1, outbox.readLines().size)

        bateria(45)
        assertEquals(State.SUCCEEDED, ciclo().state)
        // The failed 50 first, then the current 45, then the 50 resent from the outbox after the
        // good check-in, which then deletes the file.
        assertEquals(listOf("50", "45", "50"), enviados("checkin/").map { it.txt("bateria_pct") })
        assertFalse(outbox.exists())
    }

    @Test
    fun pushPedeSincronizacao() {
        val servico = Robolectric.setupService(MdmMessagingService::class.java)
        servico.onNewToken("tok1")
        // Before enrolment the new token is saved, but a message queues no work.
        servico.onMessageReceived(RemoteMessage(Bundle()))
        assertEquals("tok1", prefs.pushToken)
        assertTrue(trabalhos().isEmpty())

        matricular()
        servico.onNewToken("tok2")
        servico.onMessageReceived(RemoteMessage(Bundle()))
        // Once enrolled, two works tagged with the worker class exist.
        assertEquals(2, trabalhos().size)
    }

    @Test
    fun resultadoDaInstalacao() {
        fun resultado(status: Int) = app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .setAction(AgentConfig.INSTALL_RESULT_ACTION).putExtra(PackageInstaller.EXTRA_STATUS, status))
        resultado(PackageInstaller.STATUS_FAILURE)
        // Drains the main looper once so the receiver runs.
        ate { true }
        // A failed install queues nothing; a successful one queues a single work.
        assertTrue(trabalhos().isEmpty())
        resultado(PackageInstaller.STATUS_SUCCESS)
        ate { trabalhos().size == 1 }
    }
}
