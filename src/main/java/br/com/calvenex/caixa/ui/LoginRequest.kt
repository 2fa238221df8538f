package br.com.calvenex.caixa.ui

import br.com.calvenex.caixa.Graph
import br.com.calvenex.caixa.data.LoginResult

/** Chama o login da API com o usuário e a senha informados. */
internal suspend fun Graph.requisitarLogin(login: String, senha: String): LoginResult = api.login(login, senha)
