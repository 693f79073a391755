package com.lorlatra.mdmagent.alert

import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorlatra.mdmagent.AgentConfig
import com.lorlatra.mdmagent.R

/**
 * Tela cheia exibida por cima do lockscreen com a mensagem do painel.
 * O botão "Ok" fecha a tela e cancela a notificação persistente do alerta.
 */
class MensagemActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mensagem)

        val texto = intent.getStringExtra(EXTRA_TEXTO).orEmpty()
        findViewById<TextView>(R.id.textoMensagem).text = texto
        findViewById<Button>(R.id.botaoOk).setOnClickListener { encerrar() }

        // Acende a tela e mostra por cima do lockscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    private fun encerrar() {
        getSystemService(NotificationManager::class.java)?.cancel(AgentConfig.ALERTA_NOTIF_ID)
        finish()
    }

    companion object {
        const val EXTRA_TEXTO = "texto"
    }
}
