/*
 * Shared Robolectric harness: every test gets a test WorkManager whose tasks run immediately and a
 * MockWebServer panel whose /api/ URL is written into AgentPrefs.serverUrl. The dispatcher keys
 * each request by path, answers from queues that responder fills or with {"ok":true}, and records
 * JSON bodies for enviados. ciclo queues a sync the way the app does, turns the main looper until
 * every one-time work has finished or waits to retry, then returns the new one.
 */
package com.lorlatra.mdmagent

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorlatra.mdmagent.data.AgentPrefs
import com.lorlatra.mdmagent.device.MdmDeviceAdminReceiver
import com.lorlatra.mdmagent.inicio.Aparelho
import com.lorlatra.mdmagent.work.CheckinScheduler
import com.lorlatra.mdmagent.work.CheckinWorker
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/** The device (Robolectric, test WorkManager) and the panel (MockWebServer, by path). */
@RunWith(Aparelho::class)
abstract class Base {
    val app = RuntimeEnvironment.getApplication()
    val painel = MockWebServer()
    /**
     * One FIFO of answers per path; concurrent because MockWebServer dispatches on its own threads
     * while the test thread adds answers.
     */
    private val respostas = ConcurrentHashMap<String, ConcurrentLinkedQueue<MockResponse>>()
    /**
     * Request bodies in arrival order, appended from server threads and read by enviados.
     */
    private val recebidos = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    lateinit var prefs: AgentPrefs

    @Before
    fun prepararBase() {
        // Must run before any WorkManager.getInstance; SynchronousExecutor makes WorkManager's
        // executor run tasks immediately instead of on a pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        painel.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The key is the text after the last /api/: /api/checkin/ gives checkin/, and a
                // path without /api/, such as /arquivos/app.apk, is kept whole.
                val caminho = request.path!!.substringAfterLast("/api/")
                // Bodies that are empty or not a JSON object, such as download requests, are
                // skipped instead of failing the response.
                runCatching { recebidos += caminho to Json.parseToJsonElement(request.body.readUtf8()).jsonObject }
                // poll removes the answer, so each queued answer is used once and in order; an
                // empty queue falls back to ok true.
                return respostas[caminho]?.poll() ?: MockResponse().setBody("""{"ok":true}""")
            }
        }
        prefs = AgentPrefs(app)
        prefs.serverUrl = painel.url("/api/").toString()
    }

    @After
    fun encerrarBase() {
        painel.shutdown()
        // Closes the work database so the next test's initialization starts without earlier works.
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    fun responder(caminho: String, corpo: String, codigo: Int = 200) {
        respostas.getOrPut(caminho) { ConcurrentLinkedQueue() }
            .add(MockResponse().setResponseCode(codigo).setBody(corpo))
    }

    fun enviados(caminho: String) = recebidos.filter { it.first == caminho }.map { it.second }

    fun matricular() {
        prefs.token = "tk"
        prefs.dispositivoId = 7
    }

    fun donoDoAparelho() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(admin)
    }

    val admin get() = ComponentName(app, MdmDeviceAdminReceiver::class.java)

    /**
     * Null when the key is missing; a JSON null gives the text null, and an object or array
     * throws.
     */
    fun JsonObject.txt(chave: String) = get(chave)?.jsonPrimitive?.content

    /** A GPS fix at -23.5, -46.6 (12.7 m). */
    fun posicao() {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5; longitude = -46.6; accuracy = 12.7f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    fun texto(tela: Activity, id: Int) = tela.findViewById<TextView>(id).text.toString()

    /** Runs the main looper until [condicao] holds (10 s at most). */
    fun ate(condicao: () -> Boolean) {
        // At most 1000 rounds of 10 ms sleep, about 10 s plus the idle time.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicao()) return
            Thread.sleep(10)
        }
        // The failure message carries the current works and their states.
        error("timed out: " + trabalhos())
    }

    /**
     * WorkManager tags every request with its worker class name, so this lists both the periodic
     * and the one-time check-ins.
     */
    fun trabalhos(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosByTag(CheckinWorker::class.java.name).get()

    /** Queues a sync as the app does and waits until WorkManager has run it and what it queued. */
    fun ciclo(): WorkInfo {
        val antes = trabalhos().map { it.id }
        CheckinScheduler.sincronizarAgora(app)
        ate {
            // One-time works must be finished or back in ENQUEUED after an attempt, which is a
            // retry waiting out a backoff that would never run here.
            trabalhos().filter { it.periodicityInfo == null }.all {
                it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0
            }
        }
        return trabalhos().first { it.id !in antes && it.periodicityInfo == null }
    }
}
