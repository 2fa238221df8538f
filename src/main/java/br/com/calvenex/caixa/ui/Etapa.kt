/*
 * Lists the UI states as a sealed interface, so a when over Etapa can be exhaustive; each case
 * except Scanner keeps the codigo string.
 */
package br.com.calvenex.caixa.ui

import br.com.calvenex.caixa.data.BuscaResult
import br.com.calvenex.caixa.data.Pedido

sealed interface Etapa {
    data object Scanner : Etapa
    data class Buscando(val codigo: String) : Etapa
    data class ErroBusca(val codigo: String, val msg: String) : Etapa
    /**
     * erro defaults to null, so a Resultado can be built with no message.
     */
    data class Resultado(val codigo: String, val busca: BuscaResult, val erro: String? = null) : Etapa
    data class Liberando(val codigo: String, val busca: BuscaResult, val pedido: Pedido, val assinado: Boolean) : Etapa
    data class Sucesso(
        val codigo: String, val texto: String, val pedido: Pedido, val assinado: Boolean, val liberado: Boolean,
    ) : Etapa
}
