package br.com.calvenex.caixa.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.calvenex.caixa.data.Grupo

/**
 * List item that renders only the header for group g.
 */
private class CabecalhoGrupoItem(private val g: Grupo) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CabecalhoGrupo(g)
    }

}
