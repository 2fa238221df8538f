/*
 * Three nullable fields: a Long boleto, a Double valor and a String vencimento.
 */
package br.com.calvenex.caixa.data

data class BoletoInfo(val boleto: Long?, val valor: Double?, val vencimento: String?)
