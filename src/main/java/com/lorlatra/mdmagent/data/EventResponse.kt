/*
 * Serializable response whose fields all have defaults, so missing keys decode as false or null;
 * two snake_case keys map to camelCase properties via SerialName.
 */
package com.lorlatra.mdmagent.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventResponse(
    val ok: Boolean = false,
    @SerialName("evento_id") val eventoId: Long? = null,
    @SerialName("servidor_hora") val servidorHora: String? = null,
    val erro: String? = null
)
