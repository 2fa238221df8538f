/*
 * Pairs an optional CodigoLido with a list of Grupo entries, possibly empty.
 */
package br.com.calvenex.caixa.data

data class BuscaResult(val codigo: CodigoLido?, val grupos: List<Grupo>)
