/*
 * Maps every item, whatever its value, to a null key.
 */
package br.com.calvenex.caixa.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }

}
