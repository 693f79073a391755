package com.lorlatra.mdmagent

/** Constantes globais do agente. */
object AgentConfig {
    const val PREFS_NAME = "mdm_agent"

    /** Worker periódico de check-in. */
    const val WORK_CHECKIN = "mdm_checkin"

    const val NOTIF_ID = 4201

    /** ID da notificação do alerta remoto. */
    const val ALERTA_NOTIF_ID = 4202

    const val RATE_LIMIT_SEG = 5

    /** Intervalos do heartbeat, em segundos. */
    const val MIN_HEARTBEAT_SEG = 900
    const val DEFAULT_HEARTBEAT_SEG = 900

    /** Intervalo do snapshot, em segundos. */
    const val DEFAULT_SNAPSHOT_SEG = 6 * 3600

    /** URL padrão do painel. */
    const val DEFAULT_SERVER_URL = "https://painel.example/api/"

    /** Canal de notificação dos alertas remotos. */
    const val CANAL_ALERTA = "mdm_alerta"

    /** Extras do intent de enrollment. */
    const val EXTRA_SERVER_URL = "com.lorlatra.mdmagent.SERVER_URL"
    const val EXTRA_ENROLL_CODE = "com.lorlatra.mdmagent.ENROLL_CODE"

    /** Ação do broadcast de resultado de instalação por sessão. */
    const val INSTALL_RESULT_ACTION = "com.lorlatra.mdmagent.INSTALL_RESULT"

    /** Caminho completo do componente de administração de dispositivo. */
    const val ADMIN_COMPONENT = "com.lorlatra.mdmagent/com.lorlatra.mdmagent.device.MdmDeviceAdminReceiver"
}
