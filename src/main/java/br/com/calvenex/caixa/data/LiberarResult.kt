package br.com.calvenex.caixa.data

/** Resultado de uma tentativa de liberação. */
data class LiberarResult(
    val resultado: String,
    val msg: String,
    val pedido: Pedido?,
)
