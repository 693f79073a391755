package com.lorlatra.mdmagent

import android.app.NotificationManager
import com.lorlatra.mdmagent.inicio.Aparelho
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(Aparelho::class)
class AppTest {
    @Test
    fun canais() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel("mdm_sync"))
        assertNotNull(nm.getNotificationChannel("mdm_alerta"))
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(tela.findViewById<android.widget.TextView>(R.id.status).text)
        println(tela.findViewById<android.widget.TextView>(R.id.versao).text)
    }
}
