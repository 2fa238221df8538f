package br.com.calvenex.caixa.ui

import br.com.calvenex.caixa.Graph
import br.com.calvenex.caixa.SemConexao
import br.com.calvenex.caixa.amigavel
import br.com.calvenex.caixa.data.Pedido
import br.com.calvenex.caixa.data.Regras
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Motor da busca→liberar. Roda em escopo próprio (não em composable), com só uma
 * requisição por vez. Busca e liberação passam por aqui; [etapa] guia a tela.
 */
internal object Fluxo {
    /**
     * SupervisorJob keeps one failed request from cancelling the scope; Main.immediate updates
     * etapa on the main thread.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    val etapa = MutableStateFlow<Etapa>(Etapa.Scanner)

    fun reiniciar() {
        // Cancels a pending request so its late result does not replace the Scanner step.
        job?.cancel()
        etapa.value = Etapa.Scanner
    }

    fun buscar(codigo: String) {
        // Only one request at a time; calls made while one runs are dropped.
        if (job?.isActive == true) return
        etapa.value = Etapa.Buscando(codigo)
        job = escopo.launch {
            // An empty group list counts as a search error, not as a result.
            etapa.value = Graph.seguro { Graph.api.buscar(codigo) }.fold(
                onSuccess = { r ->
                    if (r.grupos.isEmpty()) Etapa.ErroBusca(codigo, "Nenhum pedido encontrado para este código.")
                    else Etapa.Resultado(codigo, r)
                },
                onFailure = { Etapa.ErroBusca(codigo, it.amigavel()) },
            )
        }
    }

    fun liberar(pedido: Pedido, assinado: Boolean) {
        // Releasing only starts from a result screen, and never for an order that is not apto.
        val atual = etapa.value as? Etapa.Resultado ?: return
        if (job?.isActive == true || !pedido.apto) return
        // Codigo and busca are kept so a failure can return to the same result.
        etapa.value = Etapa.Liberando(atual.codigo, atual.busca, pedido, assinado)
        job = escopo.launch {
            Graph.seguro { Graph.api.liberar(pedido.cpvnid, atual.codigo, assinado) }.fold(
                onSuccess = { r ->
                    etapa.value = Etapa.Sucesso(
                        atual.codigo,
                        Regras.textoSucesso(r, pedido),
                        r.pedido ?: pedido,
                        assinado,
                        r.resultado == "liberado",
                    )
                },
                onFailure = { e ->
                    // Falha de conexão na liberação pode significar que o servidor JÁ liberou e só
                    // perdemos a resposta. Não voltamos para "Liberar" automaticamente; orientamos
                    // a conferir via "Buscar de novo".
                    val msg = when (e) {
                        is SemConexao -> MSG_INCERTO
                        else -> e.amigavel()
                    }
                    etapa.value = Etapa.Resultado(atual.codigo, atual.busca, msg)
                },
            )
        }
    }

    const val MSG_INCERTO =
        "Sem resposta do servidor. A liberação pode ter sido feita ou não. Toque em " +
                "\"Buscar de novo\" para conferir a situação antes de tentar outra vez."
}
