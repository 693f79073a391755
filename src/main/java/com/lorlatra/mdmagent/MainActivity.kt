/*
 * Lets a user enroll this device with a management server by URL and activation code, then shows
 * its status with buttons to force a sync or re-enroll. onCreate fills the fields from AgentPrefs,
 * captures provisioning data from the intent, asks for location and notification permissions and
 * wires the buttons. AgentPrefs is the shared state: token, pendingCode, ultimoErro and the
 * enrolled flag decide what atualizarUi shows. Enrollment and the manual heartbeat run in
 * lifecycleScope coroutines and report through mostrarMensagem.
 */
package com.lorlatra.mdmagent

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lorlatra.mdmagent.data.AgentPrefs
import com.lorlatra.mdmagent.data.ApiClient
import com.lorlatra.mdmagent.data.CheckinRequest
import com.lorlatra.mdmagent.data.EnrollRequest
import com.lorlatra.mdmagent.databinding.ActivityMainBinding
import com.lorlatra.mdmagent.device.DeviceInfo
import com.lorlatra.mdmagent.device.Kiosk
import com.lorlatra.mdmagent.device.MdmDeviceAdminReceiver
import com.lorlatra.mdmagent.device.PermissionHelper
import com.lorlatra.mdmagent.work.CheckinScheduler
import kotlinx.coroutines.launch

/**
 * Tela de ativacao (URL + codigo de ativacao) e status.
 *
 * A URL ja vem preenchida com a salva nas preferencias.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; onResume checks isInitialized before using prefs.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: AgentPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AgentPrefs(this)

        // Preenche a URL salva se o campo estiver vazio (nao sobrescreve se ja houver outra).
        if (binding.campoUrl.text.isNullOrBlank()) {
            // Only a blank field is filled, so text already in it is not overwritten.
            binding.campoUrl.setText(prefs.serverUrl)
        }
        // Foca no campo do codigo.
        binding.campoCodigo.requestFocus()

        // Captura dados de provisionamento que vierem no intent.
        MdmDeviceAdminReceiver.capturarProvisionamento(this, intent)
        // Tenta autoconceder as permissoes de localizacao.
        PermissionHelper.autoConcederLocalizacao(this)

        // The launcher is a property initialized when the activity is constructed, so it is
        // registered before onCreate, as registerForActivityResult requires.
        solicitarPermissoes()

        binding.botaoAtivar.setOnClickListener { ativar() }
        binding.botaoSincronizar.setOnClickListener { sincronizarAgora() }
        binding.botaoReativar.setOnClickListener { reativar() }

        atualizarUi()
    }

    // Novo intent com a tela ja aberta.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        MdmDeviceAdminReceiver.capturarProvisionamento(this, intent)
        atualizarUi()
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen triggers a scheduled sync, but only once enrolled.
        if (::prefs.isInitialized && prefs.enrolled) {
            // check-in a cada retorno a tela.
            CheckinScheduler.sincronizarAgora(this)
        }
        if (::prefs.isInitialized) {
            aplicarKioskSePedido()
            atualizarUi()
        }
    }

    /**
     * Modo quiosque (Lock Task): trava ou destrava conforme o estado salvo nas
     * preferencias. Travar/destravar exige a MainActivity em primeiro plano.
     * Quiosque desligado = destrava um aparelho que esteja travado.
     */
    private fun aplicarKioskSePedido() {
        // With kiosk off, a device that is still locked is unlocked, then nothing else happens.
        if (!prefs.kioskAtivo) {
            if (Kiosk.estaAtivo(this)) Kiosk.destravar(this)
            return
        }
        // Returns if already locked, so the whitelist is not rebuilt on every resume; also returns
        // if kiosk is not supported.
        if (Kiosk.estaAtivo(this) || !Kiosk.suporta(this)) return
        // The allowed packages must be set before locking, or only this app could run in lock
        // task.
        Kiosk.configurarWhitelist(
            this, prefs.kioskPacotes.toList(), prefs.kioskPermitirSair
        )
        Kiosk.travar(this)
    }

    private fun solicitarPermissoes() {
        val pedidas = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pedidas += Manifest.permission.POST_NOTIFICATIONS
        }
        // Only exactly API 29 gets background location in the first dialog; newer versions ask in
        // a second request from the callback.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Android 10 aceita a permissao de fundo junto no mesmo dialogo.
            pedidas += Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }
        pedidoPermissoes.launch(pedidas.toTypedArray())
    }

    /**
     * On API 30+, if fine or coarse was granted and background is missing, it asks again for
     * background alone. That second result map holds only the background key, so comPrimeiroPlano
     * is false and no third request follows. runCatching discards any exception from the relaunch.
     */
    private val pedidoPermissoes: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultado ->
            // Android 11+: localizacao em segundo plano so pode ser pedida depois
            // que a de primeiro plano foi concedida, numa segunda tela.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val comPrimeiroPlano =
                    resultado[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                        resultado[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                if (comPrimeiroPlano && !PermissionHelper.temPermissaoLocalizacaoFundo(
                        this@MainActivity)
                ) {
                    runCatching {
                        pedidoPermissoes.launch(
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    }
                }
            }
            atualizarUi()
        }

    private fun ativar() {
        // A null field becomes an empty string, so the checks below never see null.
        val baseUrl = binding.campoUrl.text?.toString()?.trim().orEmpty()
        val codigo = binding.campoCodigo.text?.toString()?.trim().orEmpty()
        if (codigo.isBlank()) {
            mostrarMensagem(getString(R.string.erro_campos), true)
            return
        }
        // A blank URL falls back to the built-in server address.
        val urlFinal = baseUrl.ifBlank { "https://mdm-server.example/api/" }
        prefs.serverUrl = urlFinal
        // The code is saved before the network call, so after a failure atualizarUi can put it
        // back in the field.
        prefs.pendingCode = codigo
        prefs.ultimoErro = null

        binding.botaoAtivar.isEnabled = false
        mostrarMensagem(getString(R.string.msg_ativando), false)

        lifecycleScope.launch {
            val api = ApiClient(urlFinal)
            val res = api.enroll(
                EnrollRequest(
                    codigo = codigo,
                    hostname = DeviceInfo.hostname(),
                    serial = DeviceInfo.serial(this@MainActivity),
                    modelo = DeviceInfo.modelo(),
                    fabricante = DeviceInfo.fabricante(),
                    versaoSo = DeviceInfo.versaoSo(),
                    nome = DeviceInfo.hostname()
                )
            )

            // Success needs both ok and a non-blank token; ok with a blank token is treated as a
            // server refusal.
            res.onSuccess { resposta ->
                if (resposta.ok && !resposta.token.isNullOrBlank()) {
                    prefs.token = resposta.token
                    // A missing device id is stored as 0.
                    prefs.dispositivoId = resposta.dispositivoId ?: 0L
                    // Intervals replace the stored values only when the server sends them;
                    // otherwise the old heartbeatSeg is used to schedule.
                    resposta.intervaloHeartbeatSeg?.let { prefs.heartbeatSeg = it }
                    resposta.intervaloSnapshotSeg?.let { prefs.snapshotSeg = it }
                    prefs.pendingCode = null
                    CheckinScheduler.agendar(this@MainActivity, prefs.heartbeatSeg)
                    CheckinScheduler.sincronizarAgora(this@MainActivity)
                    mostrarMensagem(
                        getString(R.string.msg_ativado_fmt, resposta.dispositivoId ?: 0L), false)
                } else {
                    mostrarMensagem(
                        getString(R.string.msg_servidor_fmt,
                            resposta.erro ?: "código inválido ou expirado"), true)
                }
            }.onFailure { e ->
                mostrarMensagem(
                    getString(R.string.msg_falha_fmt, e.message ?: e.toString()), true)
            }
            // Runs after either outcome, so the button is enabled again after success, refusal or
            // network failure.
            binding.botaoAtivar.isEnabled = true
            atualizarUi()
        }
    }

    /** Heartbeat forcado, disparado pelo botao de sincronizar. */
    private fun sincronizarAgora() {
        // Without enrollment there is no token, so nothing is sent.
        if (!prefs.enrolled) {
            mostrarMensagem(getString(R.string.msg_ative_primeiro), true)
            return
        }
        mostrarMensagem(getString(R.string.msg_sincronizando), false)
        // Queues the scheduled sync and also sends a direct HEARTBEAT below, whose result alone
        // drives the message.
        CheckinScheduler.sincronizarAgora(this)
        lifecycleScope.launch {
            val api = ApiClient(prefs.serverUrl, prefs.token)
            val res = api.checkin(
                CheckinRequest(
                    tipo = "HEARTBEAT",
                    hostname = DeviceInfo.hostname(),
                    serial = DeviceInfo.serial(this@MainActivity),
                    modelo = DeviceInfo.modelo(),
                    fabricante = DeviceInfo.fabricante(),
                    versaoSo = DeviceInfo.versaoSo(),
                    pushToken = prefs.pushToken
                )
            )
            res.onSuccess {
                if (it.ok) {
                    prefs.ultimoErro = null
                    mostrarMensagem(getString(R.string.msg_sync_ok), false)
                } else {
                    mostrarMensagem(
                        getString(R.string.msg_servidor_fmt, it.erro ?: "erro"), true)
                }
            }.onFailure { e ->
                val msg = e.message ?: e.toString()
                // A 401 is detected only by the text "HTTP 401" in the exception message; any
                // other failure just shows the message.
                if (msg.contains("HTTP 401")) {
                    // Token recusado pelo servidor: volta pro estado pendente.
                    prefs.token = null
                    // Clearing pendingCode as well leaves the code field empty for a new
                    // activation.
                    prefs.pendingCode = null
                    mostrarMensagem(getString(R.string.msg_sessao_expirada), true)
                    atualizarUi()
                } else {
                    mostrarMensagem(getString(R.string.msg_falha_fmt, msg), true)
                }
            }
        }
    }

    /**
     * Clears the credentials on this device only; no request goes to the server.
     */
    private fun reativar() {
        prefs.token = null
        prefs.pendingCode = null
        prefs.ultimoErro = null
        binding.campoCodigo.setText("")
        mostrarMensagem(getString(R.string.msg_reativar), false)
        atualizarUi()
        binding.campoCodigo.requestFocus()
    }

    private fun atualizarUi() {
        // Builds the diagnostics line: app version, device owner, location, background location
        // and kiosk state.
        val dpc = PermissionHelper.isDeviceOwner(this)
        val loc = PermissionHelper.temPermissaoLocalizacao(this)
        val locFundo = PermissionHelper.temPermissaoLocalizacaoFundo(this)
        val kiosk = Kiosk.estaAtivo(this)
        binding.versao.text = getString(
            R.string.diag_fmt, "1.2.5",
            if (dpc) "sim" else "não",
            if (loc) "sim" else "não",
            if (locFundo) "sim" else "não",
            if (kiosk) "ativo" else "inativo"
        )

        if (prefs.enrolled) {
            binding.status.text = getString(R.string.status_ativado)
            binding.botaoAtivar.visibility = View.GONE
            binding.botaoSincronizar.visibility = View.VISIBLE
            binding.botaoReativar.visibility = View.VISIBLE
            // Clears the code field, since an enrolled device needs no code.
            binding.campoCodigo.setText("")
            // Mostra o horario do ultimo check-in.
            val ultimo = prefs.lastCheckinAt
            // Zero means no check-in yet; otherwise the value is read as epoch milliseconds, e.g.
            // 0 keeps status_ativado, while a positive value shows as dd/MM/yyyy HH:mm.
            if (ultimo > 0L) {
                val fmt = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm",
                    java.util.Locale("pt", "BR"))
                binding.status.text = getString(R.string.status_ultimo_fmt,
                    fmt.format(java.util.Date(ultimo)))
            }
            // A stored error is shown again on every refresh until enrollment or a successful sync
            // clears it.
            prefs.ultimoErro?.takeIf { it.isNotBlank() }?.let {
                mostrarMensagem(getString(R.string.msg_falha_fmt, it), true)
            }
        } else {
            binding.status.text = getString(R.string.status_pendente)
            binding.botaoAtivar.visibility = View.VISIBLE
            binding.botaoSincronizar.visibility = View.GONE
            binding.botaoReativar.visibility = View.GONE
            if (binding.campoUrl.text.isNullOrBlank()) {
                binding.campoUrl.setText(prefs.serverUrl)
            }
            if (binding.campoCodigo.text.isNullOrBlank()) {
                // Puts back a code kept by a failed enrollment, unless the user already typed one.
                prefs.pendingCode?.let { binding.campoCodigo.setText(it) }
            }
        }
    }

    /**
     * Red text for errors, green otherwise; the message view becomes visible on the first call.
     */
    private fun mostrarMensagem(texto: String, erro: Boolean) {
        binding.mensagem.visibility = View.VISIBLE
        binding.mensagem.text = texto
        binding.mensagem.setTextColor(
            android.graphics.Color.parseColor(if (erro) "#dc2626" else "#16a34a"))
    }
}
