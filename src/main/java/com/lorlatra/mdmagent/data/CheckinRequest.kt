/*
 * Describes one check-in message that kotlinx.serialization turns into JSON. Every field except
 * tipo is nullable and defaults to null, so a caller sets only the values it has.
 */
package com.lorlatra.mdmagent.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CheckinRequest(
    val tipo: String = "HEARTBEAT",
    val hostname: String? = null,
    val serial: String? = null,
    val imei: String? = null,
    val modelo: String? = null,
    val fabricante: String? = null,
    @SerialName("versao_so") val versaoSo: String? = null,
    @SerialName("usuario_logado") val usuarioLogado: String? = null,
    @SerialName("bateria_pct") val bateriaPct: Int? = null,
    @SerialName("bateria_carregando") val bateriaCarregando: Boolean? = null,
    @SerialName("device_owner") val deviceOwner: Boolean? = null,
    @SerialName("kiosk_ativo") val kioskAtivo: Boolean? = null,
    @SerialName("versao_agente") val versaoAgente: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val endereco: String? = null,
    val fonte: String? = null,
    @SerialName("precisao_metros") val precisaoMetros: Int? = null,
    val apps: List<AppStatus>? = null,
    @SerialName("push_token") val pushToken: String? = null,
    @SerialName("comando_id") val comandoId: Long? = null,
    val resultado: JsonElement? = null,
    val acks: List<Ack>? = null,
)
