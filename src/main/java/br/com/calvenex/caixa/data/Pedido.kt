/*
 * Holds one order row built by Parser.pedido, where cpvnid is required and missing text fields
 * become empty strings.
 */
package br.com.calvenex.caixa.data

data class Pedido(
    val cpvnid: Long,
    val pedido: Long?,             // número do pedido
    val cliente: String,
    val razaoSocial: String,
    val org: String,
    val valor: Double?,
    val emissao: String?,
    val apto: Boolean,
    val situacao: String,
    val nfs: List<Long>,
)
