package br.com.calvenex.caixa

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.calvenex.caixa.host.Etica
import br.com.calvenex.caixa.ui.Fluxo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Scan, type and search, release. */
class EscanearTest : AppTest() {

    @Test
    fun cameraNegadaLevaADigitar() {
        abrirLogado()
        naActivity { act ->
            val pedido = shadowOf(act).lastRequestedPermission
            assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions.single())
            act.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        esperar("Câmera não disponível (permissão negada). Digite o número.")
    }

    @Test
    fun cameraQueNaoAbreLevaADigitar() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        abrirLogado()
        esperar("A câmera não abriu. Digite o número.")
        tela.onNodeWithText("Número").assertExists()
    }

    @Test
    fun digitarBuscaELista() {
        abrirLogado()
        digitar("12345678901")
        esperar("Use o número do boleto, da nota ou do pedido")
        tocar("Cancelar")

        digitar(LINHA)
        esperar("Pedidos encontrados")
        esperar("Boleto 123456")
        esperar("1 pedido pronto para liberar.")
        rolarAte("Liberar material")
        rolarAte("Em separação")
        tela.onNodeWithContentDescription("Voltar").performClick()

        digitar("99")
        esperar("Nenhum pedido encontrado para este código.")
        tocar("Tentar de novo")
        esperar("Nenhum pedido encontrado para este código.")
        tocar("Ler outro código")
        esperar("Digitar número do boleto ou pedido")
    }

    @Test
    fun liberarPerguntaAssinaturaEConfirma() {
        abrirLogado()
        digitar("34192974800001530001234090000012345700123450")
        esperar("1 pedido pronto para liberar.")
        tocar("Liberar material")
        esperar("Boleto assinado?")
        tocar("Sim")
        esperar("Pedido 15240 liberado na Ética (ORG2)")
        tela.onNodeWithText("Boleto assinado").assertExists()
        tocar("Ver os outros pedidos deste código")
        esperar("Nenhum pedido aguardando liberação.")
        rolarAte("Material liberado")
    }

    @Test
    fun liberarJaEfetivadoPorOutroCaixa() {
        abrirLogado()
        digitar(CHAVE_NFE)
        esperar("2 pedidos prontos para liberar.")
        // Another cashier releases order 15250 first.
        runBlocking { Graph.api.liberar(9005, CHAVE_NFE, false) }
        tocar("Liberar material")
        tocar("Não")
        esperar("já estava liberado na Ética")
    }

    @Test
    fun conexaoPerdidaNaLiberacaoPedeBuscarDeNovo() {
        val etica = Etica()
        abrir()
        Graph.prefs.baseUrl = etica.url
        entrar()
        esperar("Entrar mais rápido?")
        tocar("Agora não")
        digitar("15260")
        esperar("1 pedido pronto para liberar.")
        etica.close()
        tocar("Liberar material")
        tocar("Sim")
        tela.waitUntil(15_000) {
            tela.onAllNodesWithText("Liberando o pedido", substring = true).fetchSemanticsNodes().isEmpty()
        }
        rolarAte(Fluxo.MSG_INCERTO)
        rolarAte("Buscar de novo")
    }
}
