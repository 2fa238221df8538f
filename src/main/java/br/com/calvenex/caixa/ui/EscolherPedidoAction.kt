package br.com.calvenex.caixa.ui

import androidx.compose.runtime.MutableState

import br.com.calvenex.caixa.data.Pedido

/**
 * Click action that binds one order to the shared selection state.
 */
private class EscolherPedidoAction(private val p: Pedido, private val escolhido: MutableState<Pedido?>) : () -> Unit {
    override fun invoke() {
        escolherPedido(escolhido, p)
    }

}
