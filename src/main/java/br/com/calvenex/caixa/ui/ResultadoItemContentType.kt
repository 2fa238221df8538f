/*
 * Turns a per-Pedido content-type function into an index-based one by looking up items[index].
 */
package br.com.calvenex.caixa.ui

import br.com.calvenex.caixa.data.Pedido

class ResultadoItemContentType(private val contentType: (Pedido) -> Any?, private val items: List<Pedido>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])

}
