package br.com.calvenex.caixa.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class BuscarDeNovoButton(private val e: Etapa.Resultado) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Keyed on e, so the same click lambda survives recomposition and is rebuilt only when the
        // result changes, never searching a stale code.
        val function = remember(e) { { Fluxo.buscar(e.codigo) } }
        BotaoGrande(
            texto = "Buscar de novo",
            onClick = function,
            modifier = Modifier.fillMaxWidth(),
            icone = Icons.Filled.Refresh
        )
    }

}
