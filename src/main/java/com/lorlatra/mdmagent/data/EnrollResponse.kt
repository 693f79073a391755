/*
 * Kotlinx-serialization model of an enrollment reply, mapping snake_case JSON keys to camelCase
 * properties through SerialName; every property has a default, so absent keys still decode.
 */
package com.lorlatra.mdmagent.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A reply without "ok" reads as false, and any other missing key becomes null.
 */
@Serializable
data class EnrollResponse(
    val ok: Boolean = false,
    val token: String? = null,
    @SerialName("dispositivo_id") val dispositivoId: Long? = null,
    @SerialName("intervalo_heartbeat_seg") val intervaloHeartbeatSeg: Int? = null,
    @SerialName("intervalo_snapshot_seg") val intervaloSnapshotSeg: Int? = null,
    @SerialName("servidor_hora") val servidorHora: String? = null,
    val erro: String? = null,
)
