package br.com.calvenex.caixa

/** Falha de rede, com mensagem amigável pro usuário. */
class SemConexao(causa: Throwable) : Exception(
    "Sem conexão com o servidor. Confira se o celular está no Wi-Fi da empresa e tente de novo.",
    causa
)
