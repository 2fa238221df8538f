/*
 * Holds a minimum number, an optional VersaoInfo and a message text.
 */
package br.com.calvenex.caixa.data

data class Bloqueio(val minimo: Int, val versao: VersaoInfo?, val msg: String)
