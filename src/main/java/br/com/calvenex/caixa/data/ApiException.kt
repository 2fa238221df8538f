/*
 * Pairs a numeric code with the message, which is also passed to Exception.
 */
package br.com.calvenex.caixa.data

class ApiException(
    val code: Int,
    override val message: String
) : Exception(message)
