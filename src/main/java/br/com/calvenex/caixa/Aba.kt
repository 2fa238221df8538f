package br.com.calvenex.caixa

/**
 * As a data class, two tabs with the same route and label compare equal.
 */
data class Aba(val rota: String, val rotulo: String)
