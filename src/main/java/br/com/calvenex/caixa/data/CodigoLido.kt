/*
 * Holds one read code: a type string plus optional fields, all defaulting to null.
 */
package br.com.calvenex.caixa.data

data class CodigoLido(
    val tipo: String,
    val barras: String? = null,
    val banco: String? = null,
    val nossoNumero: Long? = null,
    val chave: String? = null,
    val nf: Long? = null,
    val serie: Int? = null,
    val numero: Long? = null,
)
