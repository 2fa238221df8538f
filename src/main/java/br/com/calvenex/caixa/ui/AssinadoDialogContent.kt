/*
 * Builds the body of a yes/no dialog for one Pedido: the question as a heading, the customer and
 * order number, an optional org line, two answer buttons and a cancel button. It holds no state of
 * its own. Every tap goes straight to the caller's callbacks: onResposta gets true from the first
 * button and false from the second, and onCancelar fires from the text button.
 */
package br.com.calvenex.caixa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import br.com.calvenex.caixa.data.Pedido

/**
 * Conteúdo do diálogo para confirmar se o boleto está assinado.
 */
@Composable
private fun AssinadoDialogContent(
    pedido: Pedido,
    onCancelar: () -> Unit,
    onResposta: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "O boleto está assinado?",
            style = MaterialTheme.typography.headlineSmall,
            color = Cor.texto,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() }
        )
        Spacer(Modifier.height(8.dp))
        // When the pedido number is null, a dash is shown instead of the text "null".
        Text(
            "${pedido.cliente} · pedido ${pedido.pedido ?: "—"}",
            color = Cor.texto2,
            textAlign = TextAlign.Center
        )
        // The org line is left out entirely when org is empty or only whitespace, so no empty text
        // is placed.
        if (pedido.org.isNotBlank()) {
            Text(pedido.org, color = Cor.ciano, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the width left after the 12 dp gap evenly between the two answer
            // buttons.
            RespostaBotao("Sim", Cor.verde, Modifier.weight(1f)) { onResposta(true) }
            RespostaBotao("Não", Cor.ambar, Modifier.weight(1f)) { onResposta(false) }
        }
        Spacer(Modifier.height(12.dp))
        // The 48 dp minimum height keeps the cancel button a usable touch target.
        TextButton(
            onClick = onCancelar,
            modifier = Modifier.heightIn(min = 48.dp)
        ) {
            Text("Cancelar")
        }
    }
}
