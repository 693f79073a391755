package com.lorlatra.mdmagent.data

import android.content.Context
import java.io.File

/**
 * Outbox persistente simples. Um arquivo .jsonl no filesDir — uma linha por payload.
 */
class Outbox(context: Context) {

    /**
     * A single line-per-payload file; adicionar appends to the end and drenar takes from the
     * start, so payloads leave in the order they arrived.
     */
    private val arquivo = File(context.filesDir, "outbox.jsonl")

    /** Enfileira um payload de inventário já serializado. Nunca lança. */
    @Synchronized
    fun adicionar(payload: String) {
        runCatching { arquivo.appendText(payload + "\n") }
    }

    /**
     * Remove e devolve até [limite] payloads pendentes. Reescreve o arquivo SEM o que foi drenado.
     * Em caso de falha devolve lista vazia.
     */
    @Synchronized
    fun drenar(limite: Int = 20): List<String> = runCatching {
        if (!arquivo.exists()) return emptyList()
        // Blank lines are dropped, so a trailing newline never counts as a payload.
        val linhas = arquivo.readLines().filter { it.isNotBlank() }
        val lote = linhas.take(limite)
        val restante = linhas.drop(limite)
        // Example: with 25 lines and limite 20, it returns the first 20 and rewrites the file with
        // the last 5. When nothing remains, the file is deleted and tamanho() returns 0.
        if (restante.isEmpty()) arquivo.delete() else arquivo.writeText(restante.joinToString("\n", postfix = "\n"))
        lote
    }.getOrDefault(emptyList())

    /** Quantos payloads estão pendentes. */
    @Synchronized
    fun tamanho(): Int = if (arquivo.exists()) arquivo.readLines().count { it.isNotBlank() } else 0
}
