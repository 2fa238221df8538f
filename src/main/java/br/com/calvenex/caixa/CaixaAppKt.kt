package br.com.calvenex.caixa

/**
 * Falls back to a generic text when the exception has no message.
 */
fun Throwable.amigavel(): String = message ?: "Erro desconhecido."
