/*
 * Renders the scanning tab, choosing one screen for each step emitted by Fluxo.etapa: the scanner,
 * a loading screen while searching, the search error, the result list, a loading screen while
 * releasing, and the final outcome. On the result list, tapping release on an apto order only
 * stores it in local state, which opens a dialog asking whether the boleto is signed. Answering
 * closes the dialog and passes the order and the yes/no answer to Fluxo.liberar. Every other
 * button leaves through Fluxo.reiniciar or re-runs Fluxo.buscar with the same code.
 */
package br.com.calvenex.caixa.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import br.com.calvenex.caixa.data.Codigo
import br.com.calvenex.caixa.data.Formato
import br.com.calvenex.caixa.data.Grupo
import br.com.calvenex.caixa.data.Pedido
import br.com.calvenex.caixa.data.Regras

/**
 * The step is collected as Compose state, so each new step recomposes and swaps the whole screen.
 * The when is the function's value, so it must cover every Etapa subtype, and a new step needs a
 * branch here.
 */
@Composable
fun EscanearAba() = when (val e = Fluxo.etapa.collectAsState().value) {
    is Etapa.Scanner -> ScannerScreen()
    is Etapa.Buscando -> {
        // The empty handler consumes the back press while the search runs, so back does nothing
        // until a new step arrives.
        BackHandler {}
        Carregando("Procurando na Ética…\n${Codigo.descricao(e.codigo)}")
    }
    is Etapa.ErroBusca -> ErroBuscaScreen(e)
    is Etapa.Resultado -> ResultadoScreen(e)
    is Etapa.Liberando -> {
        // Back is swallowed here too, so the user cannot leave the screen while the release
        // request is in flight.
        BackHandler {}
        // A null order number leaves an empty gap in the message rather than failing.
        Carregando("Liberando o pedido ${e.pedido.pedido ?: ""} na Ética…\nAguarde, não feche o app.")
    }
    is Etapa.Sucesso -> SucessoScreen(e)
}

@Composable
private fun ErroBuscaScreen(e: Etapa.ErroBusca) {
    // Back from the error screen drops the failed code and returns to the start of the flow.
    BackHandler { Fluxo.reiniciar() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        Icon(Icons.Filled.Warning, null, Modifier.size(64.dp), tint = Cor.ambar)
        Spacer(Modifier.height(12.dp))
        // The readable description comes first, with the raw code in small type below it so the
        // exact value can still be checked.
        Text(Codigo.descricao(e.codigo), color = Cor.texto2, textAlign = TextAlign.Center)
        Text(
            e.codigo,
            color = Cor.texto2,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))
        CaixaErro(e.msg)
        Spacer(Modifier.height(24.dp))
        BotaoGrande(
            "Ler outro código",
            { Fluxo.reiniciar() },
            Modifier.fillMaxWidth(),
            Icons.Filled.Refresh,
            altura = 68,
        )
        Spacer(Modifier.height(12.dp))
        // Retrying reuses e.codigo, so the user does not have to scan again.
        BotaoGrande(
            "Tentar de novo",
            { Fluxo.buscar(e.codigo) },
            Modifier.fillMaxWidth(),
            secundario = true,
        )
    }
}

@Composable
private fun ResultadoScreen(r: Etapa.Resultado) {
    // Back from the result list restarts the flow instead of stepping back through earlier steps.
    BackHandler { Fluxo.reiniciar() }
    // Holds the order waiting for the "Boleto assinado?" answer, and null means no dialog is
    // shown. Because this uses remember and not rememberSaveable, a configuration change such as
    // rotation clears it and closes the dialog.
    var pendente by remember { mutableStateOf<Pedido?>(null) }
    // Counts the apto orders across all groups, and only whether the count is above zero changes
    // the header.
    val aptos = Regras.totalAptos(r.busca.grupos)
    Column(Modifier.fillMaxSize()) {
        Topo("Pedidos encontrados", { Fluxo.reiniciar() })
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = paddingLista,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // With zero apto orders the header reads "Código carregado para consulta" in the
                // secondary colour instead of the green release text.
                val possivel = aptos > 0
                Cartao {
                    Text(
                        if (possivel) "Boleto possivelmente liberado por este código"
                        else "Código carregado para consulta",
                        color = if (possivel) Cor.verde else Cor.texto2,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                    EtapaResultadoTitulo(r, aptos)
                }
            }
            // Any error attached to the result is shown above the list, but only the
            // uncertain-release message also gets a retry button.
            if (r.erro != null) item { CaixaErro(r.erro) }
            // Only the uncertain release (Fluxo.MSG_INCERTO) offers "Buscar de novo".
            if (r.erro == Fluxo.MSG_INCERTO) {
                item {
                    BotaoGrande(
                        "Buscar de novo",
                        { Fluxo.buscar(r.codigo) },
                        Modifier.fillMaxWidth(),
                        secundario = true,
                    )
                }
            }
            // Each group adds one header item followed by one item per order, so the headers
            // scroll together with their orders.
            for (g in r.busca.grupos) {
                item { CabecalhoGrupo(g) }
                // The card callback only records which order was tapped, and the release itself
                // waits for the dialog answer.
                items(g.pedidos) { p ->
                    CartaoPedido(p, g) { pendente = p }
                }
            }
            // The note stays at the end of the list so it is visible after the last order.
            item { InfoAssinatura() }
        }
    }
    // Each answer clears pendente before calling Fluxo.liberar, so the dialog closes at once.
    // Cancelling clears it without releasing anything.
    pendente?.let { p ->
        AssinadoDialog(
            p = p,
            onResposta = { assinado ->
                pendente = null
                Fluxo.liberar(p, assinado)
            },
            onCancelar = { pendente = null },
        )
    }
}

/** Nota sobre a pergunta "Boleto assinado?", feita em toda liberação. */
@Composable
private fun InfoAssinatura() = Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
    Icon(Icons.Filled.Info, null, Modifier.size(20.dp), tint = Cor.texto2)
    Spacer(Modifier.width(8.dp))
    Text(
        "Ao liberar, o app pergunta se o boleto está assinado. A resposta fica registrada no histórico.",
        color = Cor.texto2,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shows the group label as an accessibility heading, then one summary line for the group's boleto.
 */
@Composable
private fun CabecalhoGrupo(g: Grupo) = Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
    Text(g.rotulo, style = MaterialTheme.typography.titleLarge, color = Cor.texto, modifier = Modifier.semantics { heading() })
    val boleto = g.boleto
    // The line appears only if the boleto has a value or a due date. With only a due date it reads
    // just "vence em" plus the formatted date, and with both the parts are joined by " · ".
    if (boleto != null && (boleto.valor != null || boleto.vencimento != null)) {
        val info = listOfNotNull(
            boleto.valor?.let { v -> "Valor do boleto ${Formato.dinheiro(v)}" },
            boleto.vencimento?.let { d -> "vence em ${Formato.data(d)}" },
        ).joinToString(" · ")
        Text(info, color = Cor.texto2)
    }
}

/**
 * FlowRow needs the experimental layout opt-in. Apto orders get a green border and a translucent
 * dark green fill, and all others use the normal border and surface.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CartaoPedido(p: Pedido, g: Grupo, onLiberar: () -> Unit) {
    Cartao(
        Modifier,
        if (p.apto) Cor.verde else Cor.borda,
        if (p.apto) Cor.verdeEscuro.copy(alpha = 0.55f) else Cor.superficie,
    ) {
        Text(
            p.cliente.ifBlank { "Cliente sem nome" },
            style = MaterialTheme.typography.headlineSmall,
            color = Cor.texto,
        )
        // The legal name is shown only when it is non-blank and not just a case variant of the
        // client name. For example, "ACME" under client "acme" is hidden.
        if (p.razaoSocial.isNotBlank() && !p.razaoSocial.equals(p.cliente, ignoreCase = true)) {
            Text(p.razaoSocial, color = Cor.texto2, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(10.dp))
        if (p.org.isNotBlank()) {
            Etiqueta("Organização: ${p.org}", Cor.ciano, mono = true)
            Spacer(Modifier.height(10.dp))
        }

        // An order with no number shows "—" instead of an empty value.
        LinhaDado("Pedido", p.pedido?.let { "nº $it" } ?: "—")
        LinhaDado("Valor", Formato.dinheiro(p.valor), forte = true)
        // The row is left out when Formato.nfs returns null. The "NFs " or "NF " prefix is
        // stripped because the row title already says Nota fiscal.
        Formato.nfs(p.nfs)?.let { LinhaDado("Nota fiscal", it.removePrefix("NFs ").removePrefix("NF ")) }
        // The due date comes from the group's boleto, so every order in a group shows the same
        // date.
        g.boleto?.vencimento?.let { LinhaDado("Vencimento do boleto", Formato.data(it)) }
        p.emissao?.let { LinhaDado("Emissão do pedido", Formato.data(it)) }

        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CartaoPedidoSituacao(p)
        }

        // The release button exists only on apto orders, which makes it the only way to set
        // pendente and open the dialog.
        if (p.apto) {
            Spacer(Modifier.height(14.dp))
            BotaoGrande(
                "Liberar material",
                onLiberar,
                Modifier.fillMaxWidth(),
                Icons.Filled.Check,
                altura = 64,
            )
        }
    }
}

/**
 * The title takes all leftover width, which pushes the value against the right edge. Passing forte
 * makes the value green and larger, as used for amounts.
 */
@Composable
private fun LinhaDado(titulo: String, valor: String, forte: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(titulo, color = Cor.texto2, modifier = Modifier.weight(1f))
        Text(
            valor,
            color = if (forte) Cor.verde else Cor.texto,
            style = if (forte) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun AssinadoDialog(p: Pedido, onResposta: (Boolean) -> Unit, onCancelar: () -> Unit) {
    // The dismiss callback is empty and back and outside taps are disabled, so the dialog closes
    // only through Sim, Não or Cancelar. Turning off the platform default width lets the 94% width
    // below take effect.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f),
            shape = RoundedCornerShape(24.dp),
            color = Cor.superficie,
            border = BorderStroke(1.dp, Cor.borda),
        ) {
            Column(Modifier.padding(22.dp)) {
                Text(
                    "Boleto assinado?",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Cor.texto,
                    modifier = Modifier.semantics { heading() },
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Esta resposta registra se a assinatura acompanha o material antes de liberar o pedido ${p.pedido ?: ""}.",
                    color = Cor.texto2,
                )
                Spacer(Modifier.height(18.dp))
                RespostaBotao("Sim", Cor.verde, Modifier.fillMaxWidth(), onClick = { onResposta(true) })
                Spacer(Modifier.height(10.dp))
                // "Não" still releases the order, passing false, and only Cancelar backs out
                // without releasing.
                RespostaBotao("Não", Cor.ambar, Modifier.fillMaxWidth(), onClick = { onResposta(false) })
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onCancelar, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Cancelar")
                }
            }
        }
    }
}

/**
 * Large answer button with at least 84dp of height, using the given colour as the fill and the
 * background colour for the text.
 */
@Composable
internal fun RespostaBotao(texto: String, cor: Color, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 84.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = cor, contentColor = Cor.fundo),
    ) { Text(texto, style = MaterialTheme.typography.headlineMedium) }
}

/**
 * One screen serves both outcomes, and e.liberado picks green with a check or cyan with an info
 * icon.
 */
@Composable
private fun SucessoScreen(e: Etapa.Sucesso) {
    BackHandler { Fluxo.reiniciar() }
    val cor = if (e.liberado) Cor.verde else Cor.ciano
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        Box(
            Modifier
                .size(132.dp)
                .background(cor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (e.liberado) Icons.Filled.Check else Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(88.dp),
                tint = Cor.fundo,
            )
        }
        Spacer(Modifier.height(24.dp))
        // e.texto is the headline in the outcome colour and is marked as a heading for
        // accessibility.
        Text(e.texto, style = MaterialTheme.typography.headlineSmall, color = cor, textAlign = TextAlign.Center, modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(16.dp))
        Cartao {
            Text(e.pedido.cliente, style = MaterialTheme.typography.titleLarge)
            if (e.pedido.org.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Etiqueta("Organização: ${e.pedido.org}", Cor.ciano, mono = true)
            }
            Spacer(Modifier.height(8.dp))
            LinhaDado("Valor", Formato.dinheiro(e.pedido.valor), forte = true)
            // Repeats the signed answer given in the dialog, formatted by Formato.simNao.
            LinhaDado("Boleto assinado", Formato.simNao(e.assinado))
        }
        Spacer(Modifier.height(28.dp))
        Button(
            onClick = { Fluxo.reiniciar() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Cor.verde, contentColor = Cor.fundo),
        ) { Text("Ler outro código") }
        Spacer(Modifier.height(12.dp))
        // Re-running the search with the same code brings back the result list, so the code's
        // other orders can be released in turn.
        BotaoGrande(
            "Ver os outros pedidos deste código",
            { Fluxo.buscar(e.codigo) },
            Modifier.fillMaxWidth(),
            secundario = true,
        )
    }
}
