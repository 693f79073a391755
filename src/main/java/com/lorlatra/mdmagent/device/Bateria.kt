package com.lorlatra.mdmagent.device

/** Estado de bateria capturado no check-in. [carregando] = carregando ou com carga completa. */
data class Bateria(val pct: Int, val carregando: Boolean)
