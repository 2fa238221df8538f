/*
 * Tags an order with its situacao, or with a fallback text chosen by apto when it is blank; apto
 * also picks the colour.
 */
package br.com.calvenex.caixa.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import br.com.calvenex.caixa.data.Pedido

@Composable
internal fun FlowRowScope.CartaoPedidoSituacao(pedido: Pedido) {
    Etiqueta(pedido.situacao.ifBlank { if (pedido.apto) "Aguardando liberação de material" else "—" }, if (pedido.apto) Cor.verde else Cor.ambar)
}
