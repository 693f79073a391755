/*
 * One command with a numeric id, a type string and an optional raw JSON payload.
 */
package com.lorlatra.mdmagent.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CommandDto(
    val id: Long,
    val tipo: String,
    val payload: JsonElement? = null,
)
