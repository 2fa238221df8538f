package br.com.calvenex.caixa.data

/** Metadados de uma versão publicada do app; [minimo] é opcional. */
data class VersaoInfo(val codigo: Int, val nome: String, val url: String, val sha256: String, val obrigatoria: Boolean, val notas: String, val minimo: Int = 0)
