package br.com.calvenex.caixa

import androidx.compose.ui.test.onNodeWithText
import br.com.calvenex.caixa.host.SombraBiometricPrompt
import br.com.calvenex.caixa.seguranca.Biometria
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

/** Fingerprint/face login, on the sensor that Robolectric's shadows play. */
class BiometriaTest : AppTest() {

    private fun digital() {
        tela.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        SombraBiometricPrompt.reconhecer()
    }

    @Test
    fun salvaEntraComDigitalEEsquece() {
        abrir()
        entrar()
        esperar("Entrar mais rápido?")
        tocar("Sim, lembrar")
        digital()
        esperar("Histórico")
        assertTrue(Biometria.temSalvo())
        assertFalse(Graph.prefs.bioDados!!.contains("1234"))

        Graph.sairLocal()
        esperar("Acesso salvo: maria")
        tocar("Entrar com digital ou rosto")
        digital()
        esperar("Histórico")
        assertTrue(Graph.logado.value)

        Graph.sairLocal()
        tocar("Esquecer senha salva")
        tocar("Esquecer")
        tela.onNodeWithText("Entrar com digital ou rosto").assertDoesNotExist()
        assertNull(Graph.prefs.bioDados)
    }

    @Test
    fun senhaSalvaRecusadaEEsquecida() {
        abrir()
        naActivity { Biometria.salvar(it, "maria", "antiga") { _, _ -> } }
        digital()
        recriar()
        tocar("Entrar com digital ou rosto")
        digital()
        esperar("A senha salva não vale mais. Digite usuário e senha de novo.")
        tela.onNodeWithText("Entrar com digital ou rosto").assertDoesNotExist()
        assertFalse(Biometria.temSalvo())
    }
}
