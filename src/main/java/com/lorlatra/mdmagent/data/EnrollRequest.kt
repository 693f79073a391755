/*
 * Holds a kotlinx.serialization payload in which only codigo is required and every other field
 * defaults to null.
 */
package com.lorlatra.mdmagent.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property versaoSo is serialized under the key versao_so, while the other properties use their
 * own names as keys.
 */
@Serializable
data class EnrollRequest(
    val codigo: String,
    val hostname: String? = null,
    val serial: String? = null,
    val imei: String? = null,
    val modelo: String? = null,
    val fabricante: String? = null,
    @SerialName("versao_so") val versaoSo: String? = null,
    val nome: String? = null
)
