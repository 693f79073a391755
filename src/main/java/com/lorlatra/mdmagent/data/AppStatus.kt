/*
 * Holds one app's pacote with optional status, versao and nome, serialized under those same key
 * names.
 */
package com.lorlatra.mdmagent.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only pacote is required when decoding; absent optional keys become null.
 */
@Serializable
data class AppStatus(
    @SerialName("pacote") val pacote: String,
    @SerialName("status") val status: String? = null,
    @SerialName("versao") val versao: String? = null,
    @SerialName("nome") val nome: String? = null
)
