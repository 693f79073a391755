package com.lorlatra.mdmagent.command

import android.location.Location
import kotlinx.serialization.json.JsonObject

/** Resultado da execução de um comando: o JSON a devolver e a posição (opcional). */
data class CommandResult(
    val resultado: JsonObject,
    val location: Location? = null,
)
