package br.com.calvenex.caixa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Conteúdo do botão do servidor: ícone e endereço sem o esquema. */
internal class ServidorTextLambda(
  private val servidor: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // No description: the text beside it already names the button.
    Icon(imageVector = Icons.Filled.Settings, contentDescription = null)
    // An address without "://" is shown whole.
    Text("  Servidor: ${servidorVisivel(servidor).substringAfter("://")}")
  }
}
