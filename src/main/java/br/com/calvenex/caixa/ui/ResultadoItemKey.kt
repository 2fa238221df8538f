/*
 * Turns a per-Pedido key function into an index-based one via items[index].
 */
package br.com.calvenex.caixa.ui

import br.com.calvenex.caixa.data.Pedido

class ResultadoItemKey(private val key: (Pedido) -> Any, private val items: List<Pedido>) : (Int) -> Any?{
    override fun invoke(index: Int): Any? =
        key(items[index])

}
