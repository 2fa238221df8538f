package br.com.calvenex.caixa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Conteúdo do botão que alterna a visibilidade da senha. */
internal class VerSenhaTextLambda(
  private val verSenha: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // The label names what a tap does: "Ocultar" while the password is shown.
    Text(if (verSenhaVisivel(verSenha)) "Ocultar" else "Mostrar")
  }
}
