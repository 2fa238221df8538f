/*
 * Renders the heading of a result step: a small line with the code's description and the raw code,
 * then a count of ready orders.
 */
package br.com.calvenex.caixa.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.calvenex.caixa.data.Codigo

@Composable
internal fun LazyItemScope.EtapaResultadoTitulo(e: Etapa.Resultado, aptos: Int) {
    Text(
        "${Codigo.descricao(e.codigo)} · ${e.codigo}",
        color = Cor.texto2,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(4.dp))
    Text(
        when (aptos) {
            0 -> "Nenhum pedido aguardando liberação."
            1 -> "1 pedido pronto para liberar."
            else -> "$aptos pedidos prontos para liberar."
        },
        color = if (aptos > 0) Cor.verde else Cor.ambar,
        style = MaterialTheme.typography.titleMedium
    )
}
