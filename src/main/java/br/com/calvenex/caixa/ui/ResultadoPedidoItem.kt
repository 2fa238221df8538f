package br.com.calvenex.caixa.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import br.com.calvenex.caixa.data.Grupo
import br.com.calvenex.caixa.data.Pedido

class ResultadoPedidoItem(
    private val items: List<Pedido>,
    private val grupo: Grupo,
    private val escolhido: MutableState<Pedido?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so items must match the list count.
        val p: Pedido = items[index]
        // Remembered per order, so the click action is rebuilt only when the order at this index
        // changes.
        val function0 = remember(p) { EscolherPedidoAction(p, escolhido) }
        CartaoPedido(
            p = p,
            g = grupo,
            aoAbrir = function0
        )
    }

}
