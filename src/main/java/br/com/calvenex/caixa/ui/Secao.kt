package br.com.calvenex.caixa.ui

/** Seção com um título e seus passos. */
data class Secao(val titulo: String, val passos: List<String>)
