/*
 * Renders the help screen in Compose: a header, a settings card and then a lazy list of numbered,
 * collapsible help sections built from the fixed SECOES list, ending with a version line and a
 * logout button. AjudaScreen holds three pieces of state: whether installing updates is allowed,
 * whether a login is saved for biometric entry, and whether the "forget" confirmation is showing.
 * The first two are re-read from Updater and Biometria each time the screen resumes. Each
 * SecaoAjuda card keeps its own open or closed flag.
 */
package br.com.calvenex.caixa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import br.com.calvenex.caixa.seguranca.Biometria
import br.com.calvenex.caixa.update.Updater

/** Passo a passo direto, em linguagem simples, do que o operador faz no dia a dia. */
private val SECOES = listOf(
    Secao(
        "Liberar um pedido",
        listOf(
            "Na aba Escanear, aponte a câmera para o código de barras do boleto ou da nota fiscal (DANFE).",
            "Quando ler, o celular vibra e apita e o app procura o pedido na Ética (todas as organizações).",
            "Confira o cliente, a ORGANIZAÇÃO em que o pedido foi criado, o número do pedido e o valor.",
            "Os pedidos prontos para liberar aparecem primeiro, com borda verde. Toque em \"Liberar material\".",
            "Responda \"O boleto está assinado?\" com Sim ou Não. É obrigatório.",
            "Aguarde a confirmação verde e toque em \"Ler próximo\"."
        )
    ),
    Secao(
        "Se a câmera não ler",
        listOf(
            "Toque em \"Digitar número do boleto ou pedido\".",
            "Pode digitar o número do boleto, do pedido, da nota fiscal ou a linha digitável inteira do boleto.",
            "Depois o processo é igual: escolha o pedido, responda se está assinado e libere.",
            "Dicas para a câmera: deite o celular na horizontal no boleto, use a lanterna e toque na imagem para focar."
        )
    ),
    Secao(
        "Mensagens",
        listOf(
            "Pedido que não está pronto (ainda em outro estágio, cancelado ou já liberado) aparece sem o botão de liberar e com a situação.",
            "Se a Ética não confirmar, nada é alterado: tente de novo.",
            "Se a internet cair durante a liberação, toque em \"Buscar de novo\" para conferir antes de repetir.",
            "O app só funciona no Wi-Fi da empresa."
        )
    ),
    Secao(
        "Histórico",
        listOf(
            "A aba Histórico mostra as liberações feitas pelo app: data e hora, cliente, organização, pedido, valor, se o boleto estava assinado e quem liberou.",
            "Busque pelo nome do cliente ou por um número (pedido, nota ou boleto)."
        )
    ),
    Secao(
        "Entrar com digital ou rosto",
        listOf(
            "Depois de entrar com usuário e senha da Ética, o app pergunta se você quer entrar com digital ou rosto da próxima vez.",
            "O usuário e a senha ficam cifrados neste aparelho e só abrem com sua digital, rosto ou bloqueio de tela.",
            "Para desligar, use \"Esquecer senha salva\" aqui ou na tela de entrada."
        )
    ),
    Secao(
        "Atualização do app",
        listOf(
            "O app confere se há versão nova ao abrir e a cada 15 minutos. Uma faixa aparece no topo com o botão Atualizar.",
            "Toque em \"Permitir atualizações automáticas\" (acima) e permita. No Android 12 ou mais novo, as próximas versões instalam sozinhas com o app em segundo plano.",
            "Se a versão ficar velha demais, aparece a tela \"Atualização obrigatória\" com o botão \"Atualizar agora\"."
        )
    )
)

@Composable
fun AjudaScreen(onSair: () -> Unit) {
    // The context is captured once here and reused by the Updater calls, both during composition
    // and inside the click lambda.
    val context = LocalContext.current
    // remember keeps only this first reading across recompositions, so without the ON_RESUME
    // effect below the value would stay stale after the user leaves and comes back.
    var podeInstalar by remember { mutableStateOf(Updater.podeInstalar(context)) }
    // Read once here like podeInstalar. It is also set directly to false when the user confirms
    // forgetting, so the card updates without waiting for a resume.
    var temSalvo by remember { mutableStateOf(Biometria.temSalvo()) }
    // While true, the Confirmar dialog is composed. Both the confirm path and the cancel path
    // reset it to false.
    var confirmarEsquecer by remember { mutableStateOf(false) }
    // Ao voltar para a tela, relê a permissão de instalar e se há senha salva.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        podeInstalar = Updater.podeInstalar(context)
        temSalvo = Biometria.temSalvo()
    }
    // The dialog is emitted before the Column, so it sits over the screen while the list stays
    // composed underneath.
    if (confirmarEsquecer) {
        Confirmar(
            "Esquecer senha salva?",
            "A entrada com digital ou rosto será desligada neste aparelho.",
            "Esquecer",
            {
                // Clears the stored data first, then sets temSalvo to false so the status line and
                // the "Esquecer" button disappear in the same recomposition. The flag is lowered
                // last, which closes the dialog.
                Biometria.esquecer()
                temSalvo = false
                confirmarEsquecer = false
            },
            { confirmarEsquecer = false },
            Cor.erro
        )
    }
    // The header stays fixed and the LazyColumn fills the remaining height below it.
    Column(Modifier.fillMaxSize()) {
        Topo("Ajuda")
        // Each item gets 10dp of spacing between it and the next; paddingLista is applied around
        // the whole list.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = paddingLista,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text(
                    "Tudo o que você precisa fazer no dia a dia, passo a passo.",
                    color = Cor.texto2
                )
            }
            item {
                Cartao {
                    Text("Configurações", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(10.dp))
                    // The label, colour and secundario flag all follow podeInstalar. When allowed,
                    // the button is a green secondary button; otherwise it is an amber primary
                    // one. In both cases it stays clickable and calls Updater.abrirPermissao.
                    BotaoGrande(
                        if (podeInstalar) "Atualizações automáticas: permitidas"
                        else "Permitir atualizações automáticas",
                        { Updater.abrirPermissao(context) },
                        Modifier.fillMaxWidth(),
                        cor = if (podeInstalar) Cor.verde else Cor.ambar,
                        secundario = podeInstalar
                    )
                    // This block is shown only when a saved login exists, so the forget button
                    // never appears when there is nothing to forget.
                    if (temSalvo) {
                        Spacer(Modifier.height(8.dp))
                        // If loginSalvo returns null, the elvis operator substitutes an empty
                        // string, so the sentence never shows the word "null".
                        Text(
                            "Entrada com digital/rosto ativa para ${Biometria.loginSalvo() ?: ""}.",
                            color = Cor.texto2
                        )
                        Spacer(Modifier.height(6.dp))
                        BotaoGrande(
                            "Esquecer senha salva",
                            { confirmarEsquecer = true },
                            Modifier.fillMaxWidth(),
                            cor = Cor.erro,
                            secundario = true
                        )
                    }
                }
            }
            // Each section is its own lazy item, so each SecaoAjuda keeps separate state. The
            // index starts at 0, and the + 1 makes the first section display as "1.".
            SECOES.forEachIndexed { i, secao ->
                item {
                    SecaoAjuda(i + 1, secao)
                }
            }
            // The version shown is a literal string in this text and is not read from the build.
            item {
                Text(
                    "Versão 0.6.1 · use sempre na empresa.",
                    color = Cor.texto2,
                    textAlign = TextAlign.Center
                )
            }
            // This 8dp spacer adds to the list's 10dp item spacing, which pushes the logout button
            // slightly further down.
            item {
                Spacer(Modifier.height(8.dp))
                // The button calls onSair directly. What logging out does is up to the caller.
                BotaoGrande(
                    "Sair",
                    onSair,
                    Modifier.fillMaxWidth(),
                    icone = Icons.AutoMirrored.Filled.ExitToApp,
                    secundario = true,
                    cor = Cor.erro
                )
            }
        }
    }
}

@Composable
private fun SecaoAjuda(n: Int, s: Secao) {
    // A section starts expanded only when n <= 2. So sections 1 and 2 ("Liberar um pedido" and "Se
    // a câmera não ler") open expanded, while section 3 starts collapsed. Because this is a plain
    // remember inside a lazy item, the flag is rebuilt from n <= 2 whenever the item is composed
    // again.
    var aberto by remember { mutableStateOf(n <= 2) }
    // A tap anywhere on the card flips the flag, not just a tap on the arrow.
    Cartao(onClick = { aberto = !aberto }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width left over, which keeps the arrow icon at
            // the right edge even when the title is long.
            Text("$n. ${s.titulo}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The content description changes along with the arrow, so screen readers announce
            // "Recolher" or "Abrir" to match the action a tap will take.
            Icon(
                if (aberto) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                if (aberto) "Recolher" else "Abrir",
                tint = Cor.texto2
            )
        }
        if (aberto) {
            Spacer(Modifier.height(8.dp))
            s.passos.forEachIndexed { i, passo ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The step number is kept in a fixed 24dp column, so multi-line step texts all
                    // line up to the right of it.
                    Text("${i + 1}", color = Cor.verde, fontWeight = FontWeight.Bold, modifier = Modifier.width(24.dp))
                    Text(passo)
                }
                // A 6dp spacer follows every step, including the last one, which leaves a small
                // gap at the bottom of the card.
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}
