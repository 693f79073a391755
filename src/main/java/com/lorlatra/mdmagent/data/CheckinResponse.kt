/*
 * Carries a decoded check-in reply: a list of commands, optional interval seconds, server time and
 * an error message.
 */
package com.lorlatra.mdmagent.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as false, an empty list or null.
 */
@Serializable
data class CheckinResponse(
    val ok: Boolean = false,
    val comandos: List<CommandDto> = emptyList(),
    @SerialName("intervalo_heartbeat_seg") val intervaloHeartbeatSeg: Int? = null,
    @SerialName("intervalo_snapshot_seg") val intervaloSnapshotSeg: Int? = null,
    @SerialName("servidor_hora") val servidorHora: String? = null,
    val erro: String? = null,
)
