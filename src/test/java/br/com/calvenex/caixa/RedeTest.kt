package br.com.calvenex.caixa

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.calvenex.caixa.data.ApiException
import br.com.calvenex.caixa.data.Bloqueio
import br.com.calvenex.caixa.data.Http
import br.com.calvenex.caixa.data.RealTransport
import br.com.calvenex.caixa.ui.Etapa
import br.com.calvenex.caixa.ui.Fluxo
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** RealTransport, Graph.seguro and Fluxo against a server that answers what each case needs. */
@RunWith(AndroidJUnit4::class)
class RedeTest {
    private val respostas = mutableMapOf<String, Pair<Int, String>>()
    private val recebidos = CopyOnWriteArrayList<Pair<String, Headers>>()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            recebidos += ex.requestURI.path to ex.requestHeaders
            Thread.sleep(200)
            val (codigo, corpo) = respostas[ex.requestURI.path] ?: (404 to "")
            val bytes = corpo.toByteArray()
            ex.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val base = "http://127.0.0.1:${servidor.address.port}"

    @After
    fun parar() = servidor.stop(0)

    private fun esperar(condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + 10_000
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun transporteConverteErrosEBloqueio() {
        var bloqueio: Bloqueio? = null
        val t = RealTransport({ base }, { "tk" }, { bloqueio = it })
        respostas["/a"] = 400 to """{"erro":"Campo X"}"""
        respostas["/b"] = 503 to ""
        respostas["/c"] = 200 to "{nao json"
        respostas["/d"] = 426 to """{"msg":"Atualize já","minimo":3,"versao":{"codigo":3,"nome":"3.0"}}"""
        respostas["/e"] = 200 to """{"ok":1}"""
        fun erro(caminho: String) = runBlocking { runCatching { t.call("GET", caminho) } }.exceptionOrNull() as ApiException

        assertEquals(400 to "Campo X", erro("/a").let { it.code to it.message })
        assertEquals(Http.mensagemPadrao(503), erro("/b").message)
        assertEquals("Resposta inesperada do servidor.", erro("/c").message)
        assertEquals(426 to "Atualize já", erro("/d").let { it.code to it.message })
        assertEquals(3, bloqueio!!.minimo)
        assertEquals("3.0", bloqueio!!.versao!!.nome)
        assertEquals(1, (runBlocking { t.call("POST", "/e", body = JSONObject(), auth = false) } as JSONObject).getInt("ok"))

        val (_, comToken) = recebidos.first { it.first == "/a" }
        assertEquals("Bearer tk", comToken.getFirst("Authorization"))
        assertEquals(Http.codigo, comToken.getFirst(Http.HEADER_CODIGO))
        assertNull(recebidos.first { it.first == "/e" }.second.getFirst("Authorization"))
    }

    @Test
    fun seguroTrataCadaFalha() = runBlocking {
        Graph.prefs.token = "t"
        Graph.logado.value = true
        assertEquals(403, (Graph.seguro { throw ApiException(403, "x") }.exceptionOrNull() as ApiException).code)
        assertTrue(Graph.logado.value)
        Graph.seguro { throw ApiException(401, "x") }
        assertFalse(Graph.logado.value)
        assertNull(Graph.prefs.token)
        assertTrue(Graph.seguro { throw IOException("rede") }.exceptionOrNull() is SemConexao)
        assertEquals("Algo deu errado: y", Graph.seguro { throw IllegalStateException("y") }.exceptionOrNull()!!.message)
        assertEquals("Algo deu errado: IllegalStateException", Graph.seguro { throw IllegalStateException() }.exceptionOrNull()!!.message)
        assertThrows(CancellationException::class.java) { runBlocking { Graph.seguro { throw CancellationException() } } }
        Unit
    }

    @Test
    fun fluxoUmaRequisicaoPorVezELiberacaoIncerta() {
        Fluxo.reiniciar()
        Graph.prefs.baseUrl = base
        respostas["/buscar"] = 200 to """{"grupos":[{"rotulo":"B","pedidos":[{"cpvnid":1,"pedido":7,"apto":true}]}]}"""
        Fluxo.buscar("7")
        Fluxo.buscar("8")
        assertEquals(Etapa.Buscando("7"), Fluxo.etapa.value)
        esperar { Fluxo.etapa.value is Etapa.Resultado }
        assertEquals(listOf("/buscar"), recebidos.map { it.first })

        val pedido = (Fluxo.etapa.value as Etapa.Resultado).busca.grupos[0].pedidos[0]
        Fluxo.liberar(pedido.copy(apto = false), true)
        assertTrue(Fluxo.etapa.value is Etapa.Resultado)
        servidor.stop(0)
        Fluxo.liberar(pedido, true)
        esperar { (Fluxo.etapa.value as? Etapa.Resultado)?.erro != null }
        assertEquals(Fluxo.MSG_INCERTO, (Fluxo.etapa.value as Etapa.Resultado).erro)
    }
}
