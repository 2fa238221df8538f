package br.com.calvenex.caixa

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import br.com.calvenex.caixa.data.ApiException
import br.com.calvenex.caixa.data.Bloqueio
import br.com.calvenex.caixa.data.CaixaApi
import br.com.calvenex.caixa.data.Prefs
import br.com.calvenex.caixa.data.RealTransport
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** Mapa de dependências manual. */
object Graph {
    /**
     * Set only by init; reading any of these before init throws.
     */
    lateinit var app: Context
    lateinit var prefs: Prefs
    lateinit var api: CaixaApi

    /** Sessão. true = logado (tem token salvo). */
    val logado = MutableStateFlow(false)

    /** Bloqueio recebido do servidor; null = sem bloqueio. */
    val bloqueio = MutableStateFlow<Bloqueio?>(null)

    /** Snackbar compartilhado, criado pela Raiz; null antes dela. */
    var snack: SnackbarHostState? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        prefs = Prefs(app)
        // The lambdas read prefs on every call, so a new base URL or token applies without
        // rebuilding the API.
        api = CaixaApi(
            RealTransport(
                { prefs.baseUrl },
                { prefs.token },
                { b -> bloqueio.value = b },
            )
        ) { aparelho() }
        // A null or blank token counts as logged out.
        logado.value = !prefs.token.isNullOrBlank()
    }

    /** Dados do aparelho enviados junto com as chamadas à API. */
    fun aparelho(): JSONObject = JSONObject()
        .put("id", prefs.deviceId)
        .put("modelo", Build.MODEL ?: "")
        .put("fabricante", Build.MANUFACTURER ?: "")
        .put("android", Build.VERSION.RELEASE ?: "")
        .put("app", "caixa")
        .put("app_versao", "1.0.0")
        .put("app_codigo", 1)

    fun sairLocal() { prefs.sair(); logado.value = false }

    /** Encerra a sessão na Ética (melhor esforço) e sai localmente. */
    suspend fun sair() { api.logout(); sairLocal() }

    /**
     * Executa uma chamada de rede e converte falhas em Result, sem derrubar o app:
     *  - ApiException → repassada; 401 com sessão ativa faz logout local
     *  - IOException → SemConexao, com mensagem amigável de rede
     *  - qualquer outra → mensagem genérica, registrada no log
     * CancellationException é repassada (cancelamento normal de coroutine).
     */
    suspend fun <T> seguro(bloco: suspend () -> T): Result<T> = try {
        Result.success(bloco())
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: ApiException) {
        // The logado check avoids repeating the logout when several calls get 401.
        if (e.code == 401 && logado.value) sairLocal()
        Result.failure(e)
    } catch (e: IOException) {
        Result.failure(SemConexao(e))
    } catch (e: Exception) {
        Log.w("Caixa", "falha", e)
        // Uses the class name when the exception has no message.
        Result.failure(Exception("Algo deu errado: ${e.message ?: e.javaClass.simpleName}", e))
    }
}

/** Mostra [msg] no snackbar. */
suspend fun SnackbarHostState.mostrar(msg: String) { showSnackbar(msg) }
