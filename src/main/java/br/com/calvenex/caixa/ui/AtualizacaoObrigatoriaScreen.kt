/*
 * Shows a full-screen mandatory-update screen that the user cannot dismiss, and lets them start
 * the update. It collects Updater.estado as Compose state and takes the target version info from
 * whichever state carries one, falling back to bloqueio.versao. From that state it builds the
 * status area and the button label. The button launches Updater.atualizarAgora in the
 * composition's coroutine scope, and a remembered Job blocks a second launch while one is active.
 * Pressing Back only moves the task to the background.
 */
package br.com.calvenex.caixa.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.calvenex.caixa.data.Bloqueio
import br.com.calvenex.caixa.seguranca.acharActivity
import br.com.calvenex.caixa.update.Updater
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Tela bloqueante da atualização obrigatória. Usa Updater.estado como fonte
 *  do progresso (Baixando/Pronto/Instalando/Erro). */
@Composable
fun AtualizacaoObrigatoriaScreen(bloqueio: Bloqueio) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val estado by Updater.estado.collectAsState()
    // Keeps the Job launched from this screen across recompositions, so the click handler and the
    // label can check whether this screen's own update is still running.
    val jobAtual = remember { mutableStateOf<Job?>(null) }

    // engole Voltar e leva o app para segundo plano (não fecha)
    BackHandler(enabled = true) { ctx.acharActivity()?.moveTaskToBack(true) }

    // A Baixando state whose codigo is 0 or less yields null, as do states with no version, so
    // bloqueio.versao is used instead. For example, Baixando with codigo 0 shows the blocked
    // version's info.
    val info = when (val s = estado) {
        is Updater.Estado.Disponivel -> s.v
        is Updater.Estado.Baixando -> s.v.takeIf { it.codigo > 0 }
        is Updater.Estado.Pronto -> s.v
        is Updater.Estado.Instalando -> s.v
        is Updater.Estado.Erro -> s.v
        else -> null
    } ?: bloqueio.versao

    // This is true only for a Job started here. A Baixando state with no active local Job still
    // gets the label "Atualizar agora".
    val rodando = jobAtual.value?.isActive == true
    val rotulo = when {
        // estado is a delegated property, so it is not smart-cast and needs an explicit cast. With
        // pct 42 the label reads "Baixando… 42%".
        rodando && estado is Updater.Estado.Baixando -> "Baixando… ${(estado as Updater.Estado.Baixando).pct}%"
        estado is Updater.Estado.Erro -> "Tentar de novo"
        else -> "Atualizar agora"
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Cor.fundo)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Logo(130)
        Spacer(Modifier.height(16.dp))
        Text("Atualização obrigatória", color = Cor.verde, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(bloqueio.msg, color = Cor.texto, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The installed versionName is read once and remembered. The " · nova: X" suffix is added
        // only when info has a non-blank nome.
        Text(
            "Instalada: ${remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }}${info?.nome?.takeIf { it.isNotBlank() }?.let { " · nova: $it" } ?: ""}",
            color = Cor.texto2, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))

        when (val s = estado) {
            is Updater.Estado.Baixando -> {
                // Keyed on s, so each new Baixando state gives a new progress lambda. With pct 50
                // the bar shows 0.5f.
                val prog = remember(s) { { s.pct / 100f } }
                LinearProgressIndicator(progress = prog, modifier = Modifier.fillMaxWidth(), color = Cor.verde)
                Spacer(Modifier.height(8.dp))
                Text("Baixando… ${s.pct}%", color = Cor.texto2)
            }
            is Updater.Estado.Pronto -> Text(s.aviso ?: "Arquivo baixado e conferido.", color = Cor.verde, textAlign = TextAlign.Center)
            is Updater.Estado.Instalando -> Text("Instalando… Se o Android pedir, toque em Atualizar/Instalar.", color = Cor.ciano, textAlign = TextAlign.Center)
            is Updater.Estado.Erro -> Text(s.msg, color = Cor.erro, textAlign = TextAlign.Center)
            else -> {}
        }
        Spacer(Modifier.height(20.dp))
        // Rebuilt when info changes, so atualizarAgora always receives the version info currently
        // on screen.
        val onClick = remember(scope, ctx, info) {
            {
                // Taps while the remembered Job is active do nothing. Once it finishes or fails, a
                // tap starts a new Job, which is how "Tentar de novo" retries.
                if (jobAtual.value?.isActive != true) jobAtual.value = scope.launch { Updater.atualizarAgora(ctx, info) }
                Unit
            }
        }
        BotaoGrande(
            rotulo,
            onClick,
            Modifier.fillMaxWidth(),
            Icons.Filled.Refresh,
            Cor.verde,
        )
        Spacer(Modifier.height(20.dp))
        // After the user grants install permission and returns, the previous Job has ended, so
        // pressing the button again launches a fresh attempt.
        Text(
            "Se o Android pedir permissão para instalar apps desta fonte, permita, volte aqui e toque no botão de novo. Nada do que já foi registrado se perde.",
            color = Cor.texto2, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
        )
    }
}
