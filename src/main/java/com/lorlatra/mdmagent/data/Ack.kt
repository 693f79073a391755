package com.lorlatra.mdmagent.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Corpo enviado no ACK de um comando. */
@Serializable
data class Ack(
    @SerialName("comando_id") val comandoId: Long,
    val resultado: JsonElement? = null,
)
