/*
 * Turns server JSON text into the app's result types, tolerating fallback key names, missing
 * fields and numbers sent as strings. parseAny tokenizes the text into a JSONObject, a JSONArray
 * or a scalar. The response builders take that value and read fields through nullable-receiver
 * getters that all go through raw, so a null object, an absent key and JSON null all read as null.
 * A wrong top-level shape makes login, busca and liberar throw ApiException with code 0. The other
 * builders return null, an empty list or defaults instead.
 */
package br.com.calvenex.caixa.data

import kotlin.math.floor

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Parser TOLERANTE ao JSON do servidor.
 *
 * Tolerância:
 *  - chaves aceitas em mais de um nome;
 *  - números vindos como número OU string (com vírgula decimal).
 */
object Parser {

    /**
     * Blank text yields an empty JSONObject, so callers see an object with no fields; malformed
     * JSON still throws from JSONTokener.
     */
    fun parseAny(text: String): Any? {
        val t = text.trim()
        if (t.isEmpty()) return JSONObject()
        return JSONTokener(t).nextValue()
    }

    /**
     * Keys are tried in order and the first present, non-JSON-null value wins; with
     * {"msg":null,"erro":"x"}, raw("msg","erro") returns "x".
     */
    private fun JSONObject?.raw(vararg keys: String): Any? {
        val o = this ?: return null
        for (k in keys) {
            val v = o.opt(k)
            if (v != null && v != JSONObject.NULL) return v
        }
        return null
    }

    fun JSONObject?.str(vararg keys: String): String? {
        val v = raw(*keys) ?: return null
        // Nested objects and arrays never read as text.
        if (v is JSONObject || v is JSONArray) return null
        // The isInfinite guard keeps infinities away from toLong; NaN fails the floor equality and
        // falls through to toString.
        if (v is Double) {
            // 2115.0 -> "2115"
            return if (v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
        }
        return v.toString()
    }

    /** str com fallback vazio, para campos só de exibição. */
    fun JSONObject?.s(vararg keys: String): String = str(*keys) ?: ""

    fun JSONObject?.dbl(vararg keys: String): Double? {
        val v = raw(*keys) ?: return null
        val d = when (v) {
            is Number -> v.toDouble()
            is String -> v.trim().replace(',', '.').toDoubleOrNull()
            else -> null
        }
        return d?.takeIf { !it.isNaN() && !it.isInfinite() }
    }

    /** Valor numérico inteiro (nosso_numero, cpvnid, nf, pedido...): inteiros lidos exatos, o resto via dbl. */
    fun JSONObject?.lng(vararg keys: String): Long? = when (val v = raw(*keys)) {
        is Long -> v
        is Int -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: dbl(*keys)?.toLong()
        else -> dbl(*keys)?.toLong()
    }

    /**
     * Truncates toward zero through dbl, so "7,9" reads as 7.
     */
    fun JSONObject?.int(vararg keys: String): Int? = dbl(*keys)?.toInt()

    /** Booleano tolerante: true/false (Json), 1/0 e "1"/"0", "s/n"/"sim/não" (strings). */
    fun JSONObject?.bool(vararg keys: String): Boolean? = when (val v = raw(*keys)) {
        // Numbers are truncated before the zero test, so 0.5 reads as false; unrecognized strings
        // give null, which the builders turn into false.
        null -> null
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> when (v.trim().lowercase()) {
            "1", "s", "sim", "yes", "true" -> true
            "0", "n", "no", "nao", "não", "false" -> false
            else -> null
        }
        else -> null
    }

    /**
     * raw stops at the first present key even when its value is not an object, so a later key is
     * not tried in that case.
     */
    fun JSONObject?.obj(vararg keys: String): JSONObject? = raw(*keys) as? JSONObject

    /**
     * Non-object elements are skipped and the original order is kept.
     */
    private fun JSONArray.objetos(): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        for (i in 0 until length()) {
            val e = opt(i)
            if (e is JSONObject) out.add(e)
        }
        return out
    }

    /**
     * Numbers are truncated to Long and integer strings are parsed; anything else, including
     * "12.5", is skipped.
     */
    private fun JSONArray.longs(): List<Long> {
        val out = mutableListOf<Long>()
        for (i in 0 until length()) {
            when (val e = opt(i)) {
                is Number -> out.add(e.toLong())
                is String -> e.trim().toLongOrNull()?.let { out.add(it) }
            }
        }
        return out
    }

    // ---------- builders por resposta ----------

    /** Lança ApiException se o servidor não devolveu um token utilizável. */
    fun login(root: Any?): LoginResult {
        val o = root as? JSONObject
            ?: throw ApiException(0, "Resposta inválida do servidor.")
        // A blank token counts as missing.
        val token = o.str("token")?.takeIf { it.isNotBlank() }
            ?: throw ApiException(0, "O servidor não devolveu o token.")
        // "usuario" may be a plain string or an object; str returns null for an object, so the
        // object's "nome" or "login" is read only in that case.
        val nome = o.str("usuario") ?: o.obj("usuario")?.s("nome", "login") ?: ""
        return LoginResult(token, o.str("expira_em"), nome)
    }

    fun codigo(o: JSONObject?): CodigoLido? {
        o ?: return null
        // A code with no "tipo" is discarded.
        val tipo = o.str("tipo") ?: return null
        return CodigoLido(
            tipo = tipo,
            barras = o.str("barras"),
            banco = o.str("banco"),
            nossoNumero = o.lng("nosso_numero"),
            chave = o.str("chave"),
            nf = o.lng("nf"),
            serie = o.int("serie"),
            numero = o.lng("numero"),
        )
    }

    /** Pedido sem cpvnid não tem como virar linha — descarta (null). */
    fun pedido(o: JSONObject): Pedido? {
        val cpvnid = o.lng("cpvnid") ?: return null
        // cliente falls back to razao_social when blank, apto defaults to false, and an nfs value
        // that is not an array gives an empty list.
        return Pedido(
            cpvnid = cpvnid,
            pedido = o.lng("pedido"),
            cliente = o.s("cliente").ifBlank { o.s("razao_social") },
            razaoSocial = o.s("razao_social"),
            org = o.s("org"),
            valor = o.dbl("valor"),
            emissao = o.str("emissao"),
            apto = o.bool("apto") ?: false,
            situacao = o.s("situacao"),
            nfs = o.opt("nfs").let { if (it is JSONArray) it.longs() else emptyList() },
        )
    }

    fun boletoInfo(o: JSONObject?): BoletoInfo? {
        o ?: return null
        return BoletoInfo(o.lng("boleto"), o.dbl("valor"), o.str("vencimento"))
    }

    /** Grupo sem pedidos é descartado na origem. */
    fun busca(root: Any?): BuscaResult {
        val o = root as? JSONObject
            ?: throw ApiException(0, "Resposta inválida do servidor.")
        // Invalid pedidos are dropped and the rest are ordered by Regras.aptosPrimeiro before
        // groups left empty are filtered out.
        val grupos = o.opt("grupos").let {
            if (it is JSONArray) it.objetos() else emptyList()
        }.map { g ->
            Grupo(
                tipo = g.s("tipo"),
                rotulo = g.s("rotulo"),
                boleto = boletoInfo(g.obj("boleto")),
                pedidos = g.opt("pedidos").let { if (it is JSONArray) it.objetos() else emptyList() }
                    .mapNotNull { pedido(it) }
                    .let { Regras.aptosPrimeiro(it) },
            )
        }.filter { it.pedidos.isNotEmpty() }
        // codigo is null when the response has no usable "codigo" object.
        return BuscaResult(codigo(o.obj("codigo")), grupos)
    }

    fun liberar(root: Any?): LiberarResult {
        val o = root as? JSONObject
            ?: throw ApiException(0, "Resposta inválida do servidor.")
        // Without "resultado" the call fails; msg defaults to empty, and pedido is null when
        // absent or lacking cpvnid.
        val resultado = o.str("resultado")
            ?: throw ApiException(0, "O servidor não confirmou a liberação.")
        return LiberarResult(
            resultado = resultado,
            msg = o.s("msg"),
            pedido = o.obj("pedido")?.let { pedido(it) },
        )
    }

    /** Aceita array direto OU objeto com "historico". */
    fun historico(root: Any?): List<HistItem> {
        // Any other root, or a missing "historico" array, gives an empty list.
        val arr = when (root) {
            is JSONArray -> root
            is JSONObject -> root.opt("historico") as? JSONArray
            else -> null
        } ?: return emptyList()
        return arr.objetos().map { h ->
            HistItem(
                em = h.str("em"),
                usuario = h.s("usuario"),
                pedido = h.lng("pedido"),
                cliente = h.s("cliente"),
                org = h.s("org"),
                valor = h.dbl("valor"),
                nf = h.lng("nf"),
                boleto = h.lng("boleto"),
                assinado = h.bool("assinado") ?: false,
                resultado = h.s("resultado"),
                msg = h.s("msg"),
                aparelho = h.s("aparelho"),
            )
        }
    }

    /** Aceita {"versao":{...}} ou o objeto direto (sem o aninhamento "versao"),
     *  e o minimo também no topo. */
    fun versao(root: Any?): VersaoInfo? {
        val o = root as? JSONObject ?: return null
        // Fields are read from the nested "versao" object when present, otherwise from the root
        // itself.
        val base = o.obj("versao") ?: o
        // Without a numeric codigo there is no version at all.
        val codigo = base.int("codigo") ?: return null
        return VersaoInfo(
            codigo = codigo,
            nome = base.s("nome"),
            url = base.s("url"),
            sha256 = base.s("sha256").lowercase(),
            obrigatoria = base.bool("obrigatoria") ?: false,
            notas = base.s("notas"),
            minimo = base.int("minimo") ?: o.int("minimo") ?: 0,
        )
    }

    fun bloqueio(text: String): Bloqueio {
        // A parse failure becomes a null object, so every field below falls to its default.
        val o = try { parseAny(text) as? JSONObject } catch (e: Exception) { null }
        // Rewrapping only the nested object means info.minimo comes from inside "versao", never
        // from the top level.
        val info = o?.obj("versao")?.let { JSONObject().put("versao", it).let(::versao) }
        // The top-level minimo wins, then the nested one, then 0.
        val minimo = o.int("minimo") ?: info?.minimo ?: 0
        val msg = o.str("msg")?.takeIf { it.isNotBlank() }
            ?: "Atualize o Prime Caixa para continuar. Toque em \"Atualizar agora\"."
        // The version's minimo is raised to the larger value: with nested 40 and top-level 42,
        // both minimo and info.minimo end up 42.
        return Bloqueio(minimo, info?.copy(minimo = maxOf(info.minimo, minimo)), msg)
    }

    /** Mensagem de um corpo de erro JSON (msg/erro/error). */
    fun erroMsg(text: String): String? = try {
        (parseAny(text) as? JSONObject)?.str("msg", "erro", "error")
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        // Malformed JSON yields null instead of propagating the tokenizer exception.
        null
    }
}
