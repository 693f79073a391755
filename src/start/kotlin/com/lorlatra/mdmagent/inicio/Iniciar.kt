package com.lorlatra.mdmagent.inicio

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorlatra.mdmagent.MainActivity
import com.lorlatra.mdmagent.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The app as a user runs it, on Robolectric as the device: MdmApp comes up from the manifest,
 * MainActivity opens, the panel URL and the code are typed and Ativar is pressed; then the work
 * that the app queued runs [ciclos] times, the screen printed after each. What it does beyond the
 * taps is the host's part (WorkManager's scheduler, device owner, GPS, battery, package installer).
 *
 * mvn -B -q test -Dtest=Iniciar -Dsurefire.failIfNoSpecifiedTests=false -Dpainel=URL -Dcodigo=CODE
 *   [-Dciclos=2] [-Ddono=true] [-Dlocal=LAT,LON] [-Dbateria=PCT] [-Dinstalacao=sucesso|falha]
 */
@RunWith(Aparelho::class)
class Iniciar {
    private val app = RuntimeEnvironment.getApplication()
    private val workManager get() = WorkManager.getInstance(app)
    private val instaladas = mutableSetOf<Int>()

    @Test
    fun iniciar() {
        // The system's WorkManager: work runs as soon as it is due.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        aparelho()

        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        mostrar(tela.get(), "tela aberta")
        tela.get().findViewById<EditText>(R.id.campoUrl).setText(System.getProperty("painel").orEmpty())
        tela.get().findViewById<EditText>(R.id.campoCodigo).setText(System.getProperty("codigo").orEmpty())
        val ativar = tela.get().findViewById<Button>(R.id.botaoAtivar)
        ativar.performClick()
        esperar { ativar.isEnabled }
        esperarTrabalho()
        mostrar(tela.get(), "depois de Ativar")

        repeat(System.getProperty("ciclos")?.toIntOrNull() ?: 2) { ciclo ->
            // The period of each periodic work has passed.
            workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .filter { it.periodicityInfo != null }
                .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(it.id) }
            esperarTrabalho()
            // The user comes back to the screen.
            tela.pause().resume()
            esperarTrabalho()
            mostrar(tela.get(), "ciclo ${ciclo + 1}")
        }
    }

    /** The device's side, from the command line. */
    private fun aparelho() {
        if (System.getProperty("dono").toBoolean()) {
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(
                ComponentName(app.packageName, "${app.packageName}.device.MdmDeviceAdminReceiver"))
        }
        System.getProperty("bateria")?.toIntOrNull()?.let {
            shadowOf(app.getSystemService(BatteryManager::class.java))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, it)
        }
        val lm = app.getSystemService(LocationManager::class.java)
        val local = System.getProperty("local")?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, local?.size == 2)
        if (local?.size == 2) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = local[0]
                longitude = local[1]
                accuracy = 10f
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** The package installer finishes each committed session and tells the app through its IntentSender. */
    private fun concluirInstalacoes() {
        val resultado = System.getProperty("instalacao") ?: return
        val instalador = app.packageManager.packageInstaller
        for (sessao in instalador.mySessions.filter { instaladas.add(it.sessionId) }) {
            val shadow = Shadow.extract<ShadowPackageInstaller.ShadowSession>(instalador.openSession(sessao.sessionId))
            val destino = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver")
                .apply { isAccessible = true }.get(shadow) as IntentSender? ?: continue
            val status = if (resultado == "sucesso") PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE
            println("[aparelho] instalação da sessão ${sessao.sessionId}: $resultado")
            destino.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        }
    }

    /** Until every one-time work has run (retries wait for their backoff). */
    private fun esperarTrabalho() {
        esperar {
            concluirInstalacoes()
            workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)).get()
                .none { it.state == WorkInfo.State.RUNNING || it.periodicityInfo == null && it.runAttemptCount == 0 }
        }
    }

    private fun esperar(pronto: () -> Boolean) {
        val limite = System.nanoTime() + 120_000_000_000L
        while (System.nanoTime() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            if (pronto()) return
            Thread.sleep(50)
        }
        println("[aparelho] tempo esgotado")
    }

    private fun mostrar(tela: Activity, quando: String) {
        fun texto(id: Int) = tela.findViewById<TextView>(id).text
        println("== Tela ($quando) ==")
        println("  ${texto(R.id.status)}")
        texto(R.id.mensagem).takeIf { it.isNotBlank() }?.let { println("  mensagem: $it") }
        println("  ${texto(R.id.versao)}")
    }
}
