package br.com.calvenex.caixa.data

/** Uma linha do histórico. */
data class HistItem(
    val em: String?,
    val usuario: String,
    val pedido: Long?,
    val cliente: String,
    val org: String,
    val valor: Double?,
    val nf: Long?,
    val boleto: Long?,
    val assinado: Boolean,
    val resultado: String,
    val msg: String,
    val aparelho: String,
)
