/*
 * Abstracts one suspending remote call by method, path, query and optional JSON body.
 */
package br.com.calvenex.caixa.data

import org.json.JSONObject

interface Transport {
    /**
     * The untyped result must be cast by callers; auth defaults to true.
     */
    suspend fun call(
        method: String, path: String, query: Map<String, String> = emptyMap(),
        body: JSONObject? = null, auth: Boolean = true,
    ): Any?
}
