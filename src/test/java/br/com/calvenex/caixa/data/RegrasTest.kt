/*
 * Plain JUnit tests, with no Android runner, for the check-digit and input rules in Codigo, the
 * server, update, credential and order rules in Regras, the JSON readers in Parser and the display
 * formats in Formato. Valid fixtures come from AppTest's companion: BOLETO, a 44-digit barcode;
 * CHAVE_NFE, a 44-digit invoice key; and LINHA, the 47-digit typed line of the same boleto. Each
 * test runs a valid input and then mutated copies made with troca. The copies must be rejected or
 * read back in a defined form.
 */
package br.com.calvenex.caixa.data

import br.com.calvenex.caixa.AppTest.Companion.BOLETO
import br.com.calvenex.caixa.AppTest.Companion.CHAVE_NFE
import br.com.calvenex.caixa.AppTest.Companion.LINHA
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: Codigo, Regras, Parser and Formato. */
class RegrasTest {
    /**
     * Bumps the digit at index i by one, wrapping 9 to 0, so the copy always differs in exactly
     * that digit: troca("1239", 3) gives "1230". It assumes s[i] is a digit.
     */
    private fun troca(s: String, i: Int) = s.substring(0, i) + ((s[i] - '0' + 1) % 10) + s.substring(i + 1)

    @Test
    fun digitosVerificadores() {
        assertTrue(Codigo.boletoValido(BOLETO))
        // Index 4 of a boleto barcode is its general check digit, so changing it must fail
        // validation.
        assertFalse(Codigo.boletoValido(troca(BOLETO, 4)))
        // A change at index 3, the currency-code position, must also be rejected.
        assertFalse(Codigo.boletoValido(BOLETO.substring(0, 3) + "8" + BOLETO.substring(4)))
        // With all zeros the weighted mod-11 sum is 0, so 11 - 0 = 11. The boleto rule maps 0, 10
        // and 11 to 1.
        assertEquals(1, Codigo.dvBoleto("0".repeat(43)))
        assertTrue(Codigo.chaveNfeValida(CHAVE_NFE))
        // Index 43 is the invoice key's own check digit.
        assertFalse(Codigo.chaveNfeValida(troca(CHAVE_NFE, 43)))
        // Positions 20 and 21 of an NF-e key hold the document model. Putting 57 there must be
        // rejected.
        assertFalse(Codigo.chaveNfeValida(CHAVE_NFE.substring(0, 20) + "57" + CHAVE_NFE.substring(22)))
        // For the invoice key, a remainder of 0 or 1 gives check digit 0, so 43 zeros give 0.
        assertEquals(0, Codigo.dvChave("0".repeat(43)))
        // The 47-digit line and the 44-digit barcode describe the same boleto, so conversion must
        // reproduce BOLETO exactly.
        assertEquals(BOLETO, Codigo.linhaParaBarras(LINHA))
    }

    @Test
    fun digitadoELeituraDaCamera() {
        // Input made only of separators is treated as empty and gets the prompt message, not
        // "Número inválido.".
        assertEquals("Digite o número do boleto, da nota ou do pedido.", Codigo.digitado(" . ").erro)
        assertEquals("Número inválido.", Codigo.digitado("000").erro)
        // Dots are stripped, so "15.260" is read as order number 15260.
        assertEquals("15260", Codigo.digitado("15.260").codigo)
        assertEquals(troca(CHAVE_NFE, 43), Codigo.digitado(troca(CHAVE_NFE, 43)).codigo)
        // Spaces inside a typed line are removed before the 47-digit line is checked.
        assertEquals(LINHA, Codigo.digitado(LINHA.chunked(5).joinToString(" ")).codigo)
        // Index 32 is position 33 of the typed line, its general check digit field, so the line is
        // refused with this message.
        assertEquals("Linha digitável inválida. Confira os números.", Codigo.digitado(troca(LINHA, 32)).erro)
        // An 11-digit number gets a guidance message instead of a generic error.
        assertTrue(Codigo.digitado("12345678901").erro!!.startsWith("Use o número"))

        // Camera text is trimmed of surrounding spaces and newlines before validation.
        assertEquals(BOLETO, Codigo.leituraCamera(" $BOLETO\n"))
        assertEquals(CHAVE_NFE, Codigo.leituraCamera(CHAVE_NFE))
        // The camera accepts only 44-digit codes, so a 47-digit typed line read by the camera
        // gives null.
        assertNull(Codigo.leituraCamera(LINHA))
        // Unlike typed input, a camera read with a wrong check digit gives null.
        assertNull(Codigo.leituraCamera(troca(BOLETO, 4)))
        assertNull(Codigo.leituraCamera(null))
    }

    @Test
    fun normalizarServidor() {
        mapOf(
            "http://192.168.10.109:5080" to "http://192.168.10.109:5080",
            " 192.168.10.109:5080 " to "http://192.168.10.109:5080",
            "https://caixa.example.com" to "https://caixa.example.com",
            "http://servidor-loja.example" to "http://servidor-loja.example",
            "http://10.0.0.5:5080" to null,
            "https://caixa.example.com/outro" to null,
            "https://u@caixa.example.com" to null,
            "ftp://x" to null,
            "" to null,
        ).forEach { (entrada, esperado) -> assertEquals(entrada, esperado, Regras.normalizarServidor(entrada)) }
        // The default server must survive normalisation unchanged.
        assertEquals(Regras.SERVIDOR_PADRAO, Regras.normalizarServidor(Regras.SERVIDOR_PADRAO))
    }

    @Test
    fun versaoEInstalacao() {
        // The hash is 64 uppercase hex characters, so uppercase is accepted. The arguments after
        // it are positional; the copy calls below name url and sha256.
        val v = VersaoInfo(2, "1.0.1", "/apk/caixa-2.apk", "AB".repeat(32), false, "")
        assertTrue(Regras.versaoInstalavel(v, 1))
        assertFalse(Regras.versaoInstalavel(null, 1))
        assertFalse(Regras.versaoInstalavel(v, 2))
        // A blank URL, a hash of 62 characters or a non-hex hash each make the version not
        // installable.
        assertFalse(Regras.versaoInstalavel(v.copy(url = " "), 1))
        assertFalse(Regras.versaoInstalavel(v.copy(sha256 = "ab".repeat(31)), 1))
        assertFalse(Regras.versaoInstalavel(v.copy(sha256 = "zz".repeat(32)), 1))
        assertTrue(Regras.precisaAtualizar(2, 1))
        // 2 against 1 needs an update, but 0 against 1 does not.
        assertFalse(Regras.precisaAtualizar(0, 1))

        val meiaHora = Regras.AUTO_INTERVALO_MS
        assertTrue(Regras.podeAutoInstalar(31, true, false, 10 * meiaHora, 0))
        // The last two arguments are 10 and 9 intervals, so exactly one interval has passed, and
        // that is enough.
        assertTrue(Regras.podeAutoInstalar(35, true, false, 10 * meiaHora, 9 * meiaHora))
        // The last time is after the current one, so the elapsed time is negative, and that is
        // also allowed.
        assertTrue(Regras.podeAutoInstalar(35, true, false, 1, 10 * meiaHora))
        // Only 1 ms has passed since the last install, which is below one interval, so it is
        // refused.
        assertFalse(Regras.podeAutoInstalar(35, true, false, 10 * meiaHora, 10 * meiaHora - 1))
        assertFalse(Regras.podeAutoInstalar(30, true, false, 10 * meiaHora, 0))
        assertFalse(Regras.podeAutoInstalar(35, false, false, 10 * meiaHora, 0))
        assertFalse(Regras.podeAutoInstalar(35, true, true, 10 * meiaHora, 0))

        val c = setOf("a")
        // null means accepted: same package, newer code (2 over 1) and matching certificate sets.
        assertNull(Regras.motivoRecusaApk("p", 2, "p", 1, c, c))
        assertEquals("O arquivo baixado não é o Prime Caixa.", Regras.motivoRecusaApk(null, 2, "p", 1, c, c))
        assertEquals("O arquivo baixado não é mais novo que a versão instalada.", Regras.motivoRecusaApk("p", 1, "p", 1, c, c))
        // An empty certificate set for the file is refused before the sets are compared.
        assertEquals("Não consegui conferir a assinatura do arquivo.", Regras.motivoRecusaApk("p", 2, "p", 1, emptySet(), c))
        assertEquals("Assinatura do arquivo não confere com a do app instalado.", Regras.motivoRecusaApk("p", 2, "p", 1, setOf("b"), c))
        // An unknown installer status still reaches the user, with its number in the text.
        assertEquals("Instalação não concluída (99). Tente de novo.", Regras.textoFalhaInstalacao(99))

        val base = "http://127.0.0.1:5080"
        // A relative path is resolved against the server base URL.
        assertEquals("http://127.0.0.1:5080/apk/caixa-2.apk", Regras.urlDownloadPermitida("/apk/caixa-2.apk", base))
        // An explicit :443 matches an https base that has no port, because 443 is the https
        // default.
        assertEquals("https://a.example:443/x.apk", Regras.urlDownloadPermitida("https://a.example:443/x.apk", "https://a.example"))
        // Absolute URLs must match the base in scheme, host and port. A different port, host or
        // scheme is refused, and so is embedded user info.
        assertNull(Regras.urlDownloadPermitida("http://127.0.0.1:5081/x.apk", base))
        assertNull(Regras.urlDownloadPermitida("http://outro.example:5080/x.apk", base))
        assertNull(Regras.urlDownloadPermitida("https://127.0.0.1:5080/x.apk", base))
        assertNull(Regras.urlDownloadPermitida("http://u:s@127.0.0.1:5080/x.apk", base))
        // A base that is not http or https refuses even a relative path.
        assertNull(Regras.urlDownloadPermitida("/x.apk", "ftp://127.0.0.1"))
    }

    @Test
    fun credenciaisEBiometria() {
        // The password has a non-ASCII letter and a colon, so the round trip shows the encoding is
        // length-prefixed rather than split on a separator.
        val blob = Regras.codificarCredenciais("maria", "sênha:1")
        assertEquals("maria" to "sênha:1", Regras.decodificarCredenciais(blob))
        // Two bytes are shorter than the 4-byte length header.
        assertNull(Regras.decodificarCredenciais(byteArrayOf(0, 0)))
        // The header claims 9 bytes for the user, but only 1 follows.
        assertNull(Regras.decodificarCredenciais(byteArrayOf(0, 0, 0, 9, 65)))
        // Encoding an empty password succeeds, but decoding it gives null.
        assertNull(Regras.decodificarCredenciais(Regras.codificarCredenciais("maria", "")))
        // The layout is a 4-byte big-endian user length, then the user bytes, then the password
        // bytes: "A" and "B" give 0,0,0,1,65,66.
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 65, 66), Regras.codificarCredenciais("A", "B"))
        assertTrue(Regras.deveOferecerBiometria(true, null, "maria"))
        // A non-null second argument, here differing from the login only in case, stops the offer,
        // and so does false as the first argument.
        assertFalse(Regras.deveOferecerBiometria(true, "MARIA", "maria"))
        assertFalse(Regras.deveOferecerBiometria(false, null, "maria"))
    }

    @Test
    fun textoSucessoEAptos() {
        // The positional fields give cpvnid 1, order 7, org "ORG1" and apto true.
        val p = Pedido(1, 7, "C", "", "ORG1", 10.0, null, true, "", emptyList())
        assertEquals("Pedido 7 liberado na Ética (ORG1)", Regras.textoSucesso(LiberarResult("liberado", "", null), p))
        // A blank org drops the parenthesised suffix.
        assertEquals("Pedido 7 liberado na Ética", Regras.textoSucesso(LiberarResult("liberado", "", null), p.copy(org = "")))
        assertEquals(
            "Pedido 8 liberado na Ética (ORG2)",
            Regras.textoSucesso(LiberarResult("liberado", "", p.copy(pedido = 8, org = "ORG2")), p),
        )
        assertTrue(Regras.textoSucesso(LiberarResult("ja_efetivado", "", null), p).startsWith("Pedido 7 já estava liberado na Ética."))
        val nao = p.copy(cpvnid = 2, apto = false)
        // aptosPrimeiro moves the apto order ahead of the one that is not.
        assertEquals(listOf(p, nao), Regras.aptosPrimeiro(listOf(nao, p)))
        // Only apto orders are counted across groups: one in "b" and none in "n" give 1.
        assertEquals(1, Regras.totalAptos(listOf(Grupo("b", "B", null, listOf(nao, p)), Grupo("n", "N", null, listOf(nao)))))
    }

    @Test
    fun parserTolerante() {
        // The input mixes types on purpose: ids as strings, 7.0 as a double, "n" and "sim" as
        // booleans, comma decimals and a nfs list with a non-numeric entry.
        val busca = Parser.busca(JSONObject("""{"codigo":{"tipo":"boleto","nosso_numero":"123"},"grupos":[
            {"tipo":"boleto","rotulo":"B","boleto":{"boleto":"55","valor":"10,5"},"pedidos":[
              {"cpvnid":"1","pedido":7.0,"razao_social":"RS","apto":"n","valor":"1234,50","nfs":[1,"2","x"]},
              {"cpvnid":2,"cliente":"C","apto":"sim"},{"pedido":9}]},
            {"tipo":"nf","rotulo":"vazio","pedidos":[{"pedido":1}]}]}"""))
        // "123" given as a string is read as a Long.
        assertEquals(123L, busca.codigo!!.nossoNumero)
        val longo = Parser.codigo(JSONObject("""{"tipo":"boleto","nosso_numero":12345678901234567,"numero":"12345678901234569"}"""))!!
        // Both values are above 2^53, the limit of exact doubles, so they come back exact whether
        // sent as a number or a string.
        assertEquals(listOf(12345678901234567L, 12345678901234569L), listOf(longo.nossoNumero, longo.numero))
        // Entries without cpvnid are dropped. That empties the second group, which is dropped too,
        // so single() finds the first group only.
        val g = busca.grupos.single()
        assertEquals(10.5, g.boleto!!.valor!!, 0.0)
        // The order with "apto":"sim" (cpvnid 2) comes before the one with "n".
        assertEquals(listOf(2L, 1L), g.pedidos.map { it.cpvnid })
        val p = g.pedidos[1]
        // razao_social fills cliente when cliente is absent.
        assertEquals("RS", p.cliente)
        assertEquals(1234.5, p.valor!!, 0.0)
        // "x" is dropped from nfs, while 1 and "2" are kept.
        assertEquals(listOf(1L, 2L), p.nfs)
        assertFalse(p.apto)
        assertEquals(7L, p.pedido)

        // usuario may be an object, whose login field is used, or a plain string.
        assertEquals(LoginResult("t", null, "ANA"), Parser.login(JSONObject("""{"token":"t","usuario":{"login":"ANA"}}""")))
        assertEquals("ANA", Parser.login(JSONObject("""{"token":"t","usuario":"ANA"}""")).usuario)
        assertEquals(
            "O servidor não devolveu o token.",
            runCatching { Parser.login(JSONObject("""{"token":" "}""")) }.exceptionOrNull()!!.message,
        )
        // History may be a bare array or an object with a "historico" array. Both 1 and "s" read
        // as signed.
        assertEquals(1, Parser.historico(JSONArray("""[{"pedido":1,"assinado":1}]""")).size)
        assertTrue(Parser.historico(JSONObject("""{"historico":[{"assinado":"s"}]}""")).single().assinado)
        assertEquals("O servidor não confirmou a liberação.", runCatching { Parser.liberar(JSONObject()) }.exceptionOrNull()!!.message)
    }

    @Test
    fun parserVersaoBloqueioEErros() {
        // Fields are read from the nested "versao" object, while minimo comes from the outer
        // level.
        val aninhada = Parser.versao(JSONObject("""{"versao":{"codigo":"3","sha256":"AB","obrigatoria":"sim"},"minimo":2}"""))!!
        assertEquals(3, aninhada.codigo)
        assertEquals("ab", aninhada.sha256)
        assertTrue(aninhada.obrigatoria)
        assertEquals(2, aninhada.minimo)
        // 4.9 is truncated to 4, not rounded.
        assertEquals(4, Parser.versao(JSONObject("""{"codigo":4.9,"url":"/a"}"""))!!.codigo)
        // A version with no code gives null.
        assertNull(Parser.versao(JSONObject("""{"versao":{"nome":"x"}}""")))

        val b = Parser.bloqueio("""{"minimo":42,"versao":{"codigo":50,"minimo":40}}""")
        assertEquals(42, b.minimo)
        // The outer minimo (42) replaces the nested one (40), both on the block itself and on its
        // version.
        assertEquals(42, b.versao!!.minimo)
        // With no msg, a default text beginning "Atualize" is filled in.
        assertTrue(b.msg.startsWith("Atualize"))
        assertEquals(Bloqueio(0, null, "x"), Parser.bloqueio("""{"msg":"x"}"""))
        // A body that is not JSON still gives a block, with minimo 0.
        assertEquals(0, Parser.bloqueio("<html>").minimo)

        assertEquals("e", Parser.erroMsg("""{"erro":"e"}"""))
        // A JSON null msg is skipped and the next key, error, is used.
        assertEquals("f", Parser.erroMsg("""{"msg":null,"error":"f"}"""))
        // A blank msg gives null even though error has a value.
        assertNull(Parser.erroMsg("""{"msg":" ","error":"f"}"""))
        assertNull(Parser.erroMsg("<html>"))
        // Blank text is parsed as an empty JSONObject, not an error.
        assertTrue(Parser.parseAny(" ") is JSONObject)
    }

    @Test
    fun formato() {
        // Uses dot grouping and a comma decimal: 1234567.891 rounds to ",89".
        assertEquals("R$ 1.234.567,89", Formato.dinheiro(1234567.891))
        // The minus sign goes before "R$", and 1234.567 rounds up to ",57".
        assertEquals("-R$ 1.234,57", Formato.dinheiro(-1234.567))
        // A value that rounds to zero prints with no minus sign.
        assertEquals("R$ 0,00", Formato.dinheiro(-0.004))
        assertEquals("—", Formato.dinheiro(null))
        // NaN is treated like null and shows the dash.
        assertEquals("—", Formato.dinheiro(Double.NaN))
        // A UTC time of 13:42 shows as 10:42 in São Paulo, which is UTC-3.
        assertEquals("09/05/2024 10:42", Formato.dataHoraSP("2024-05-09T13:42:10Z"))
        // A time with no offset is read in the zone passed in, here UTC, so it is not shifted.
        assertEquals("09/05/2024 13:42", Formato.dataHoraSP("2024-05-09T13:42:10", ZoneOffset.UTC))
        // An explicit offset of -03:00 is converted into the passed zone: 10:42-03:00 becomes
        // 13:42 UTC.
        assertEquals("09/05/2024 13:42", Formato.dataHoraSP("2024-05-09T10:42:10-03:00", ZoneOffset.UTC))
        // Text that is not a timestamp is returned as it is.
        assertEquals("ontem", Formato.dataHoraSP("ontem"))
        // 03:00 UTC is midnight in São Paulo, so the day stays the 10th.
        assertEquals("10/06/2024", Formato.data("2024-06-10T03:00:00Z"))
        assertEquals("10/06", Formato.data(" 10/06 "))
        assertEquals("Já estava liberado", Formato.resultado("ja_efetivado"))
        // An unmapped code has its underscores replaced by spaces and its first letter
        // capitalised.
        assertEquals("Nao autorizado", Formato.resultado("nao_autorizado"))
        assertEquals("NFs 1, 2", Formato.nfs(listOf(1, 2)))
        // An empty list gives null rather than a bare "NFs" label.
        assertNull(Formato.nfs(emptyList()))
    }
}
