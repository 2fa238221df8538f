/*
 * Wraps server endpoints as suspend functions: each builds a JSON body or query map, sends it
 * through Transport.call and hands the raw response to the matching Parser function.
 */
package br.com.calvenex.caixa.data

import org.json.JSONObject

class CaixaApi(private val t: Transport, private val aparelho: () -> JSONObject) {

    suspend fun login(usuario: String, senha: String): LoginResult {
        val body = JSONObject().put("usuario", usuario).put("senha", senha)
            .put("aparelho", aparelho())
        return Parser.login(t.call("POST", "/login", body = body, auth = false))
    }

    /** Best effort: ignora qualquer falha. */
    suspend fun logout() {
        runCatching { t.call("POST", "/logout", body = JSONObject()) }
    }

    suspend fun buscar(codigo: String): BuscaResult =
        Parser.busca(t.call("GET", "/buscar", mapOf("codigo" to codigo)))

    suspend fun liberar(cpvnid: Long, codigo: String, assinado: Boolean): LiberarResult {
        val body = JSONObject().put("cpvnid", cpvnid).put("codigo", codigo)
            .put("assinado", assinado).put("aparelho", aparelho())
        return Parser.liberar(t.call("POST", "/liberar", body = body))
    }

    suspend fun historico(q: String, limite: Int = 100): List<HistItem> =
        Parser.historico(t.call("GET", "/historico",
            mapOf("q" to q.trim(), "limite" to limite.toString())))

    /**
     * Like login, this is sent with auth = false.
     */
    suspend fun versao(): VersaoInfo? = Parser.versao(t.call("GET", "/versao", auth = false))
}
