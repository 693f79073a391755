/*
 * Serializable event payload: only the event name is required, and every other field defaults to
 * null.
 */
package com.lorlatra.mdmagent.data

import kotlinx.serialization.Serializable

@Serializable
data class EventRequest(
    val evento: String,
    val mensagem: String? = null,
    val codigo: String? = null,
    val severidade: String? = null,
    val dados: Map<String, String>? = null
)
