/*
 * Holds a login's token, optional expiry time and user name.
 */
package br.com.calvenex.caixa.data

data class LoginResult(val token: String, val expiraEm: String?, val usuario: String)
