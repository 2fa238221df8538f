/*
 * Shared Compose building blocks for the screens: a logo, bordered cards, pill tags, large
 * buttons, loading, error and empty states, a warning strip, a top bar and a confirmation dialog.
 * The components hold no state of their own. They draw their colors from the Cor palette, and
 * ErroBox reuses BotaoGrande so its retry button looks like the other large buttons. LocalSnack is
 * a static composition local, and its default lambda builds a fresh SnackbarHostState only when no
 * provider supplies one higher up the tree.
 */
package br.com.calvenex.caixa.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.calvenex.caixa.R

/** SnackbarHostState compartilhado pela composição. */
val LocalSnack = staticCompositionLocalOf { SnackbarHostState() }

/** Espaçamento padrão das listas. */
val paddingLista = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp)

/**
 * Square app image where size is read as dp, so the default 120 gives a 120.dp by 120.dp logo.
 */
@Composable
fun Logo(size: Int = 120) {
    Image(
        painter = painterResource(R.drawable.ic_launcher_foreground),
        contentDescription = "Prime Caixa",
        modifier = Modifier.size(size.dp),
    )
}

/** Cartão com borda; clicável quando há [onClick]. */
@Composable
fun Cartao(
    modifier: Modifier = Modifier,
    borderColor: Color = Cor.borda,
    containerColor: Color = Cor.superficie,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Colors, shape and border are built once and passed to both branches, so clickable and static
    // cards look the same.
    val colors = CardDefaults.cardColors(containerColor = containerColor, contentColor = Cor.texto)
    val shape = RoundedCornerShape(16.dp)
    val border = BorderStroke(1.dp, borderColor)
    // The clickable Card overload needs a non-null lambda and adds the click handling and ripple,
    // which is why the null check picks between the two overloads.
    if (onClick != null) {
        Card(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            colors = colors,
            border = border,
        ) { Column(Modifier.padding(16.dp)) { content() } }
    } else {
        // Without onClick the card is purely visual and ignores taps, but it still fills the width
        // and pads its content by 16.dp like the clickable one.
        Card(modifier = modifier.fillMaxWidth(), shape = shape, colors = colors, border = border) {
            Column(Modifier.padding(16.dp)) { content() }
        }
    }
}

/** Etiqueta colorida de status/rótulo. */
@Composable
fun Etiqueta(texto: String, cor: Color, modifier: Modifier = Modifier, grande: Boolean = false, mono: Boolean = false) {
    // RoundedCornerShape(50) is a percentage, which gives pill ends. The fill is the tag color at
    // 16% alpha, the border at 50% and the text at full strength, so one color drives all three.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = cor.copy(alpha = 0.16f),
        contentColor = cor,
        border = BorderStroke(1.dp, cor.copy(alpha = 0.5f)),
    ) {
        // grande widens the padding from 10/4 dp to 14/6 dp and switches labelMedium to
        // titleSmall. When mono is false the font family is null and the style's own font is used.
        Text(
            texto,
            modifier = Modifier.padding(horizontal = if (grande) 14.dp else 10.dp, vertical = if (grande) 6.dp else 4.dp),
            fontWeight = FontWeight.Bold,
            fontFamily = if (mono) FontFamily.Monospace else null,
            style = if (grande) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Botão grande. Padrão (secundario = false): sólido na cor [cor].
 * secundario = true: fundo transparente com borda.
 */
@Composable
fun BotaoGrande(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icone: ImageVector? = null,
    cor: Color = Cor.verde,
    enabled: Boolean = true,
    secundario: Boolean = false,
    altura: Int = 60,
) {
    // The shared content lambda keeps the icon and label identical in both button variants. The
    // 8.dp spacer is added only when an icon is present, so text-only buttons stay centred.
    val conteudo = @Composable {
        if (icone != null) {
            Icon(icone, null, Modifier.size(24.dp)); Spacer(Modifier.width(8.dp))
        }
        Text(texto, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
    }
    // secundario selects an outlined button whose text and 1.5.dp border (80% alpha) use cor.
    // Otherwise it is a filled button with a cor background and Cor.fundo text.
    if (secundario) {
        // heightIn sets a minimum only, so with the default altura of 60 the button is at least
        // 60.dp tall and can grow when the label wraps.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = altura.dp),
            enabled = enabled,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = cor),
            border = BorderStroke(1.5.dp, cor.copy(alpha = 0.8f)),
        ) { conteudo() }
    } else {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = altura.dp),
            enabled = enabled,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = cor, contentColor = Cor.fundo),
        ) { conteudo() }
    }
}

/** Carregando (centralizado, letras grandes). */
@Composable
fun Carregando(texto: String = "Carregando…") {
    // Fills all available space and centres a 56.dp spinner above the text, so it is meant to
    // replace a whole screen body.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                modifier = Modifier.size(56.dp),
                color = Cor.verde,
                strokeWidth = 5.dp,
            )
            Spacer(Modifier.height(16.dp))
            Text(texto, color = Cor.texto, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
fun CaixaErro(msg: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first. The tinted background is drawn before the 14.dp
    // padding, so the 14% alpha tint and rounded corners cover the padding area too.
    Row(
        modifier
            .fillMaxWidth()
            .background(Cor.erro.copy(alpha = 0.14f), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, null, Modifier.size(26.dp), tint = Cor.erro)
        Spacer(Modifier.width(10.dp))
        Text(msg, color = Cor.texto, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Erro grande com botão "Tentar de novo". */
@Composable
fun ErroBox(msg: String, onRetry: () -> Unit) {
    // Full-screen error state. The retry button uses BotaoGrande's defaults, so it is green and at
    // least 60.dp tall.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Warning, null, Modifier.size(48.dp), tint = Cor.ambar)
            Spacer(Modifier.height(12.dp))
            Text(msg, color = Cor.texto, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            BotaoGrande("Tentar de novo", onRetry, icone = Icons.Filled.Refresh)
        }
    }
}

@Composable
fun Vazio(texto: String) {
    // Fills only the width, not the height, so it can sit inside a scrolling list without claiming
    // the whole screen.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(texto, color = Cor.texto2, textAlign = TextAlign.Center)
    }
}

/** Faixa larga de aviso (âmbar = atenção). */
@Composable
fun FaixaAviso(texto: String, cor: Color = Cor.ambar, modifier: Modifier = Modifier) {
    // Unlike CaixaErro, the strip has no rounded shape and tints the text with cor as well as the
    // icon, so it reads as a full-width banner.
    Row(
        modifier
            .fillMaxWidth()
            .background(cor.copy(alpha = 0.15f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, null, Modifier.size(20.dp), tint = cor)
        Spacer(Modifier.width(8.dp))
        Text(texto, color = cor, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Topo padrão (TopAppBar). */
@Composable
fun Topo(
    titulo: String,
    onVoltar: (() -> Unit)? = null,
    acoes: @Composable () -> Unit = {},
) {
    // The title is limited to one line. The back arrow appears only when onVoltar is non-null, and
    // the auto-mirrored icon flips in right-to-left layouts.
    TopAppBar(
        title = { Text(titulo, maxLines = 1) },
        navigationIcon = {
            if (onVoltar != null) IconButton(onClick = onVoltar) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
        },
        actions = { acoes() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Cor.fundo,
            navigationIconContentColor = Cor.texto,
            titleContentColor = Cor.texto,
            actionIconContentColor = Cor.texto,
        ),
    )
}

/**
 * The dialog stays on screen for as long as it is composed, so the caller must stop showing it
 * inside onOk and onCancelar. Tapping outside or pressing back calls onCancelar, the same as the
 * Cancelar button.
 */
@Composable
fun Confirmar(
    titulo: String,
    texto: String,
    confirmar: String,
    onOk: () -> Unit,
    onCancelar: () -> Unit,
    cor: Color = Cor.ambar,
) {
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            Button(onClick = onOk, colors = ButtonDefaults.buttonColors(containerColor = cor, contentColor = Cor.fundo)) {
                Text(confirmar)
            }
        },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
        title = { Text(titulo) },
        text = { Text(texto) },
        containerColor = Cor.superficie,
    )
}
