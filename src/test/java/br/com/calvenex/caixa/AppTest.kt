package br.com.calvenex.caixa

import android.app.Application
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.calvenex.caixa.host.Inicio
import br.com.calvenex.caixa.update.Updater
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app as a user does: MainActivity launched by the test, under the host's part
 * (Hospedeiro), against the ERP server's stand-in.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val tela = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var cenario: ActivityScenario<MainActivity>? = null

    fun abrir() {
        cenario = ActivityScenario.launch(MainActivity::class.java)
        tela.waitForIdle()
    }

    fun recriar() {
        cenario!!.recreate()
        tela.waitForIdle()
    }

    fun naActivity(bloco: (MainActivity) -> Unit) {
        cenario!!.onActivity(bloco)
    }

    fun esperar(texto: String, ms: Long = 15_000) = try {
        tela.waitUntil(ms) { tela.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$texto\" not shown; the screen: " +
            tela.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { Inicio.textos(it) }, e)
    }

    /** Brings a list item that is not composed yet into view. */
    fun rolarAte(texto: String) {
        if (tela.onAllNodesWithText(texto).fetchSemanticsNodes().isEmpty()) {
            tela.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(texto))
        }
    }

    /** Scrolls to the node, where it sits in a scrolling column, and taps it. */
    fun tocar(texto: String) {
        rolarAte(texto)
        val no = tela.onAllNodesWithText(texto).onFirst()
        runCatching { no.performScrollTo() }
        no.performClick()
    }

    fun entrar(usuario: String = "maria", senha: String = "1234") {
        tela.onNodeWithText("Usuário").performTextInput(usuario)
        tela.onNodeWithText("Senha").performTextInput(senha)
        tocar("Entrar")
    }

    /** Opens the app and logs in, declining the offer to save the password, landing on the shell. */
    fun abrirLogado() {
        abrir()
        entrar()
        esperar("Entrar mais rápido?")
        tocar("Agora não")
        esperar("Histórico")
    }

    fun digitar(codigo: String) {
        tocar("Digitar número do boleto ou pedido")
        tela.onNodeWithText("Número").performTextInput(codigo)
        tocar("Buscar")
    }

    @After
    fun fechar() {
        cenario?.close()
        // The app's objects outlive each test's Application here, unlike a restarted process.
        Graph.bloqueio.value = null
        Updater.estado.value = Updater.Estado.Nada
        Updater.emInstalacao = null
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // a static in Robolectric
    }

    companion object {
        const val BOLETO = "23795974300002080401234090000012345600123450"
        const val LINHA = "23791234059000001234556001234501597430000208040"
        const val CHAVE_NFE = "35240512345678000195550010000045121102075526"
    }
}
