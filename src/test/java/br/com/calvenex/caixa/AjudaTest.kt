package br.com.calvenex.caixa

import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The help screen. */
class AjudaTest : AppTest() {

    @Test
    fun secoesPermissaoEEsquecerDigital() {
        abrirLogado()
        Graph.prefs.bioDados = "iv:dados"
        Graph.prefs.bioLogin = "maria"
        tocar("Ajuda")
        esperar("Entrada com digital/rosto ativa para maria.")

        val passo = "Na aba Escanear, aponte a câmera para o código de barras do boleto ou da nota fiscal (DANFE)."
        rolarAte(passo)
        tocar("1. Liberar um pedido")
        tela.onNodeWithText(passo).assertDoesNotExist()
        tocar("3. Mensagens")
        esperar("O app só funciona no Wi-Fi da empresa.")

        tocar("Permitir atualizações automáticas")
        val aberta = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, aberta.action)
        assertEquals(Uri.parse("package:${app.packageName}"), aberta.data)

        tocar("Esquecer senha salva")
        tocar("Esquecer")
        tela.onNodeWithText("Entrada com digital/rosto ativa para maria.").assertDoesNotExist()
        assertNull(Graph.prefs.bioLogin)
    }
}
