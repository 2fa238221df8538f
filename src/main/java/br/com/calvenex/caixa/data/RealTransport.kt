/*
 * Sends backend requests over OkHttp on the IO dispatcher and turns failures into ApiException.
 * Each call reads the base URL and token through the provider lambdas at call time, so changed
 * settings apply to the next request. Status 426 goes through Parser.bloqueio to onBloqueio before
 * throwing. Other non-success codes use Parser.erroMsg or a default message, and success bodies
 * are parsed by Parser.parseAny.
 */
package br.com.calvenex.caixa.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Implementação de [Transport] sobre HTTP ao backend.
 * Usa a base URL e o token vigentes e traduz respostas de erro em [ApiException].
 */
class RealTransport(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
    private val onBloqueio: (Bloqueio) -> Unit = {},
) : Transport {

    private val json = "application/json; charset=utf-8".toMediaType()

    /** Resposta 426: avisa [onBloqueio] e converte em ApiException. */
    private fun bloqueado(text: String): Nothing {
        val b = Parser.bloqueio(text)
        // An exception from the callback is swallowed, so the caller still receives the 426
        // ApiException.
        try { onBloqueio(b) } catch (e: Exception) {}
        throw ApiException(426, b.msg)
    }

    /** Constrói a URL final (base + path) com query params. */
    private fun url(path: String, query: Map<String, String>): HttpUrl {
        val base = baseUrlProvider().trimEnd(*charArrayOf())
        // A URL that fails to parse becomes ApiException with code 0, apart from any HTTP status.
        val httpUrl = (base + "" + path.trimStart(*charArrayOf())).toHttpUrlOrNull()
            ?: throw ApiException(0, "Endereço do servidor inválido: $base")
        val b = httpUrl.newBuilder()
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build()
    }

    override suspend fun call(
        method: String,
        path: String,
        query: Map<String, String>,
        body: JSONObject?,
        auth: Boolean,
    ): Any? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url(path, query))
            .header("Accept", "application/json")
            .header("User-Agent", Http.userAgent)
            .header(Http.HEADER_CODIGO, Http.codigo)
        // If auth is set but no token is stored, the request goes out without Authorization
        // instead of failing.
        if (auth) tokenProvider()?.let { req.header("Authorization", "Bearer $it") }
        val cliente = if (method == "GET") Http.client else Http.escrita
        when (method) {
            "GET" -> req.get()
            else -> {
                // A null body still sends an empty JSON object.
                val payload = (body ?: JSONObject()).toString()
                req.method(method, payload.toRequestBody(json))
            }
        }

        // use closes the response even when one of the throws below fires.
        cliente.newCall(req.build()).execute().use { resp ->
            val text = resp.body.string()
            if (resp.code == 426) bloqueado(text)
            if (!resp.isSuccessful) {
                val msg = Parser.erroMsg(text) ?: Http.mensagemPadrao(resp.code)
                throw ApiException(resp.code, msg)
            }
            // A body that fails to parse after a success status is reported with that status code.
            val parsed = try {
                Parser.parseAny(text)
            } catch (e: Exception) {
                throw ApiException(resp.code, "Resposta inesperada do servidor.")
            }
            (parsed as? JSONObject)?.let { if (it.has("") && !it.optBoolean("", true)) throw ApiException(400, with(Parser) { it.str("msg") } ?: "O servidor recusou o pedido.") }
            parsed
        }
    }
}
