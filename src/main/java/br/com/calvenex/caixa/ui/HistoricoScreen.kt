/*
 * Loads the history of releases from the remote API and shows each entry as a card, with a text
 * search. A single local function, carregar, does every load: on first composition, on refresh, on
 * search, on the keyboard action and after clearing the field. It cancels any running request,
 * trims the query, launches the call in the screen's coroutine scope and writes the result into
 * remembered state. The state then decides between spinner, empty message and list. The text being
 * typed is kept apart from the term last searched with success, so headings describe what the list
 * really holds.
 */
package br.com.calvenex.caixa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import br.com.calvenex.caixa.Graph
import br.com.calvenex.caixa.amigavel
import br.com.calvenex.caixa.data.Formato
import br.com.calvenex.caixa.data.HistItem

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Histórico: últimas liberações, com busca. */
@Composable
fun HistoricoScreen() {
    val foco = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // Only the query is saveable, so it survives recreation while the other state starts empty and
    // LaunchedEffect reloads it.
    var query by rememberSaveable { mutableStateOf("") }
    // Null means no load has succeeded yet, while an empty list means a load succeeded with no
    // matches; the when block below treats these differently.
    var itens by remember { mutableStateOf<List<HistItem>?>(null) }
    var erro by remember { mutableStateOf<String?>(null) }
    var carregando by remember { mutableStateOf(false) }
    var job by remember { mutableStateOf<Job?>(null) }
    var buscado by remember { mutableStateOf("") }   // o que foi efetivamente consultado

    fun carregar() {
        // Cancelling first keeps an older, slower response from overwriting a newer one;
        // carregando is then cleared by the job that replaces it.
        job?.cancel()
        foco.clearFocus()
        carregando = true
        // The term is fixed before launch, so later typing cannot change what is sent or recorded;
        // for example, "  nf 12 " is sent as "nf 12".
        val termo = query.trim()
        job = scope.launch {
            val r = Graph.seguro { Graph.api.historico(termo) }
            carregando = false
            // On failure itens and buscado keep their last successful values, so the previous list
            // stays visible under the error message.
            r.onSuccess { itens = it; erro = null; buscado = termo }
            r.onFailure { erro = it.amigavel() }
        }
    }

    // With Unit as key this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { carregar() }

    Column(Modifier.fillMaxSize()) {
        Topo(
            titulo = "Histórico",
            acoes = {
                IconButton(onClick = { carregar() }, enabled = !carregando) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Atualizar")
                }
            },
        )

        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(80) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            textStyle = MaterialTheme.typography.bodyLarge,
            label = { Text("Buscar no histórico") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing also reloads, bringing back the unfiltered history without pressing
                    // Buscar.
                    IconButton(onClick = { query = ""; carregar() }) {
                        Icon(Icons.Filled.Close, contentDescription = "Limpar")
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { carregar() }),
            singleLine = true,
        )

        Spacer(Modifier.height(8.dp))
        // Both this button and refresh are disabled while loading, but the keyboard action and the
        // clear button are not; carregar's cancellation handles those repeats.
        BotaoGrande(
            texto = "Buscar",
            onClick = { carregar() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            icone = Icons.Filled.Search,
            enabled = !carregando,
            altura = 52,
        )

        Spacer(Modifier.height(6.dp))
        if (carregando) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Cor.verde)

        erro?.let { CaixaErro(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }

        when {
            // The full-screen spinner appears only before any data exists; on a reload with items
            // present, the list stays and only the bar above shows progress.
            itens == null && carregando -> Carregando("Carregando histórico…")
            // Null while idle means every load so far has failed, so the error box above is the
            // only content.
            itens == null -> { /* erro já exibido */ }
            // Reached only with a non-null list, since both null cases were taken above.
            itens!!.isEmpty() -> Vazio(
                if (buscado.isBlank()) "Nenhuma liberação registrada ainda."
                else "Nada encontrado para \"$buscado\".",
            )
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = paddingLista,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header counts the loaded items: "Últimas 12 liberações" when the last
                // successful search was blank, or "3 resultado(s) para "ana"" otherwise.
                item {
                    Text(
                        if (buscado.isBlank()) "Últimas ${itens!!.size} liberações"
                        else "${itens!!.size} resultado(s) para \"$buscado\"",
                        color = Cor.texto2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                items(itens!!) { CartaoHistorico(it) }
            }
        }
    }
}

/**
 * Renders one HistItem as a card, replacing blank or null fields with a dash and hiding optional
 * parts that are absent.
 */
@Composable
private fun CartaoHistorico(h: HistItem) {
    // Only the exact string "liberado" gets the green tag; any other result value gets cyan.
    val liberado = h.resultado == "liberado"
    Cartao {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Formato.dataHoraSP(h.em),
                Modifier.weight(1f),
                color = Cor.texto2,
            )
            Etiqueta(
                Formato.resultado(h.resultado),
                cor = if (liberado) Cor.verde else Cor.ciano,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            h.cliente.ifBlank { "—" },
            style = MaterialTheme.typography.titleLarge,
        )
        if (h.org.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Etiqueta("Organização: ${h.org}", cor = Cor.ciano)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text(
                "Pedido ${h.pedido ?: "—"}",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                Formato.dinheiro(h.valor),
                color = Cor.verde,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Null references are dropped, so the line appears only if at least one exists, e.g. "NF
        // 55 · Boleto 9" or just "Boleto 9".
        val refs = listOfNotNull(
            h.nf?.let { "NF $it" },
            h.boleto?.let { "Boleto $it" },
        )
        if (refs.isNotEmpty()) {
            Text(
                refs.joinToString(" · "),
                color = Cor.texto2,
            )
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text("Assinado: ", color = Cor.texto2)
            Text(
                Formato.simNao(h.assinado),
                color = if (h.assinado) Cor.verde else Cor.ambar,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(12.dp))
        }
        // A blank user shows as a dash, and the device is appended only when present.
        Text(
            "Liberado por ${h.usuario.ifBlank { "—" }}" +
                (if (h.aparelho.isNotBlank()) " · ${h.aparelho}" else ""),
            color = Cor.texto2,
            style = MaterialTheme.typography.bodySmall,
        )
        // The message is shown only when it adds something, that is, when it is neither blank nor
        // equal to the formatted result label or the literal "Liberado".
        if (h.msg.isNotBlank() && h.msg != Formato.resultado(h.resultado) && h.msg != "Liberado") {
            Text(
                h.msg,
                color = Cor.texto2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
