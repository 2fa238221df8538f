package br.com.calvenex.caixa

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import br.com.calvenex.caixa.host.Etica
import org.junit.Test

/** The history of releases. */
class HistoricoTest : AppTest() {

    @Test
    fun mostraBuscaLimpaEFalha() {
        abrirLogado()
        digitar("15260")
        esperar("1 pedido pronto para liberar.")
        tocar("Liberar material")
        tocar("Não")
        esperar("Pedido 15260 liberado na Ética (ORG1)")

        tocar("Histórico")
        esperar("AUTO PECAS RIO")
        esperar("Liberado por MARIA SILVA")
        tela.onNodeWithText("Buscar no histórico").performTextInput("zzz")
        tela.onNodeWithText("Buscar no histórico").performImeAction()
        esperar("Nada encontrado para \"zzz\".")
        tela.onNodeWithContentDescription("Limpar").performClick()
        esperar("AUTO PECAS RIO")

        Etica().use { parado -> Graph.prefs.baseUrl = parado.url }
        tela.onNodeWithContentDescription("Atualizar").performClick()
        esperar("Sem conexão com o servidor.")
        tela.onNodeWithText("AUTO PECAS RIO").assertExists()
    }
}
