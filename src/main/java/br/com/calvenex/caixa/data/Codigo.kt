package br.com.calvenex.caixa.data

/**
 * Lógica pura de código de barras.
 * Cobre os tipos de documento que o caixa pode bipar ou digitar:
 *   - boleto (código de barras numérico 44 / linha digitável 47)
 *   - chave de acesso da NF-e (44 dígitos)
 *   - número curto (pedido/NF/ID)
 */
object Codigo {

    /** Sempre só dígitos (remove pontos, barras, espaços e "-"). */
    fun digitos(t: String?): String = (t ?: "").filter { it in '0'..'9' }

    // --- Boleto (FEBRABAN) ---
    /** DV do boleto pelo Módulo 11 (fatores 2→9 da direita). */
    fun dvBoleto(barras43: String): Int {
        var soma = 0
        val x = barras43.reversed()
        var mult = 2
        for (i in x.indices) {
            soma += (x[i] - '0') * mult
            mult = if (mult == 9) 2 else mult + 1
        }
        // A result of 0, 10 or 11 is mapped to 1. For example, a sum of 66 gives 11 − 0 = 11, so
        // the DV is 1.
        val dv = 11 - (soma % 11)
        return if (dv == 0 || dv == 10 || dv == 11) 1 else dv
    }

    fun boletoValido(b: String): Boolean {
        if (b.length != BARRAS || !b.all { it in '0'..'9' }) return false
        if (b[3] != '9') return false // produto 9 = Cobrança
        // This drops the DV at index 4, leaving the 43 digits the DV is computed over.
        val dv = b.substring(0, 4) + b.substring(5) // tira a posição 5 (índice 4)
        return dvBoleto(dv) == (b[4] - '0')
    }

    /** Linha digitável (47) → código de barras (44), reordenando os campos livres. */
    fun linhaParaBarras(l: String): String {
        require(l.length == LINHA_DIGITAVEL)
        // Builds 4 + 1 + 14 + 5 + 10 + 10 = 44 digits. It takes the general DV from index 32 and
        // the 14 digits after it, then joins the three fields and skips their own DVs at indices
        // 9, 20 and 31.
        return l.substring(0, 4) + l[32] + l.substring(33, 47) +
            l.substring(4, 9) + l.substring(10, 20) + l.substring(21, 31)
    }

    // --- Chave de acesso da NF-e ---
    /** DV da chave (Módulo 11, fatores 2→9 da direita à esquerda). Resto 0 ou 1 → DV 0. */
    fun dvChave(chave43: String): Int {
        var soma = 0
        val x = chave43.reversed()
        var mult = 2
        for (i in x.indices) {
            soma += (x[i] - '0') * mult
            mult = if (mult == 9) 2 else mult + 1
        }
        val r = soma % 11
        // A remainder of 0 or 1 gives DV 0. For example, a sum of 100 leaves 1, so the DV is 0. A
        // sum of 105 leaves 6, so the DV is 5.
        return if (r < 2) 0 else 11 - r
    }

    fun chaveNfeValida(c: String): Boolean {
        if (c.length != BARRAS || !c.all { it in '0'..'9' }) return false
        // The model is read from indices 20–21 of the key.
        val modelo = c.substring(20, 22) // 55 = NF-e · 65 = NFC-e
        if (modelo != "55" && modelo != "65") return false
        return dvChave(c.substring(0, 43)) == (c[43] - '0')
    }

    // --- Normalização do que veio de QUALQUER entrada ---
    /** Leitura de câmera: dígitos-only do código; aceita SÓ boleto ou chave NF-e válidos. */
    fun leituraCamera(raw: String?): String? {
        val d = digitos(raw)
        // A 47-digit linha digitável never passes here. Only 44-digit codes are accepted.
        if (d.length != BARRAS) return null
        return if (boletoValido(d) || chaveNfeValida(d)) d else null
    }

    data class Entrada(val codigo: String?, val erro: String?)

    /**
     * Entrada DIGITADA à mão:
     *   - número curto (pedido/NF/ID): até MAX_NUMERO dígitos, como veio digitado
     *   - 44 dígitos (boleto de barras ou chave da NF-e)
     *   - 47 dígitos (linha digitável do boleto) — converte pra barras e valida
     * Formatação (pontos, barras, espaços, "-") some antes de tudo.
     */
    const val MAX_NUMERO = 10
    const val BARRAS = 44
    const val LINHA_DIGITAVEL = 47

    fun digitado(t: String?): Entrada {
        val d = digitos(t)
        if (d.isEmpty()) return Entrada(null, "Digite o número do boleto, da nota ou do pedido.")
        if (d.length <= MAX_NUMERO) {
            // Número curto só de zeros não é um identificador.
            if (d.trimStart('0').isEmpty()) return Entrada(null, "Número inválido.")
            return Entrada(d, null)
        }
        // 44 digits are returned as typed, without any check-digit validation.
        if (d.length == BARRAS) return Entrada(d, null)
        // The linha is converted only to check it. The 47 digits themselves are returned.
        if (d.length == LINHA_DIGITAVEL) return if (boletoValido(linhaParaBarras(d))) Entrada(d, null)
            else Entrada(null, "Linha digitável inválida. Confira os números.")
        return Entrada(null, "Use o número do boleto, da nota ou do pedido (até $MAX_NUMERO números), " +
            "ou todos os números do código ($BARRAS ou $LINHA_DIGITAVEL).")
    }

    /** Descrição amigável do código lido. */
    fun descricao(codigo: String): String {
        val d = digitos(codigo)
        return when {
            // Boleto is tested first, so a code that passes both checks is described as a boleto.
            d.length == BARRAS && boletoValido(d) -> "Código de barras do boleto"
            d.length == BARRAS && chaveNfeValida(d) -> "Chave da nota fiscal"
            d.length == BARRAS -> "Código de $BARRAS números"
            d.length == LINHA_DIGITAVEL -> "Linha digitável do boleto"
            else -> "Número $d"
        }
    }
}
