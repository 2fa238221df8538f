/*
 * Passes a result step's erro, which must not be null, to CaixaErro.
 */
package br.com.calvenex.caixa.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.EtapaResultadoErro(e: Etapa.Resultado) {
    CaixaErro(e.erro!!)
}
