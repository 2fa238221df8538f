/*
 * Keeps three lazily built OkHttp clients. The base client has a 10s connect timeout, 30s read and
 * write timeouts, and retries on connection failure. The write and download clients come from its
 * newBuilder, so they inherit those settings and share its connection pool. Each changes only what
 * it needs: retry off and a 45s read for writes, and a 120s read for downloads. It also holds a
 * header name, an app code and a user agent, and maps HTTP status codes to user messages.
 */
package br.com.calvenex.caixa.data

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Cliente HTTP. Leitura retenta em falha de conexão; ESCRITA nunca
 * retenta sozinha.
 */
object Http {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)   // OK pra leitura
            .build()
    }

    /** Escrita: sem retentativa automática, leitura 45s. */
    val escrita: OkHttpClient by lazy {
        client.newBuilder()
            .retryOnConnectionFailure(false)
            .readTimeout(45, TimeUnit.SECONDS)
            .build()
    }

    /** Downloads: leitura 120s. */
    val download: OkHttpClient by lazy {
        client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
    }

    const val HEADER_CODIGO = "X-App-Codigo"

    val codigo: String = "1"

    val userAgent: String =
        "PrimeCaixa/1.0.0 (Android ${Build.VERSION.RELEASE})"

    /** Mensagem amigável por código de erro. */
    fun mensagemPadrao(code: Int): String = when (code) {
        // Only these eight codes get their own text; any other, e.g. 500, yields "Erro do servidor
        // (500)."
        400 -> "Dado inválido."
        401 -> "Sessão expirada. Entre de novo."
        403 -> "Sem permissão para isso."
        404 -> "Não encontrado."
        409 -> "Esse pedido não corresponde ao código lido. Leia o código de novo."
        426 -> "Atualize o Prime Caixa para continuar."
        429 -> "Muitas tentativas. Aguarde 15 minutos."
        503 -> "Não consegui falar com a Ética agora. Tente de novo."
        else -> "Erro do servidor ($code)."
    }
}
