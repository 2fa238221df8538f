package br.com.calvenex.caixa.data

/** Pedidos agrupados pelo documento (boleto ou nota) que os cobre. */
data class Grupo(
    val tipo: String,
    val rotulo: String,
    val boleto: BoletoInfo?,
    val pedidos: List<Pedido>,
)
