/*
 * Robolectric tests of the session screens, driven through helpers inherited from AppTest (abrir,
 * entrar, tocar, esperar, digitar, abrirLogado) against the Etica server process held by
 * Hospedeiro. Each test acts on the screen and then checks both what is shown and what Graph.prefs
 * or Graph.logado hold afterwards. Settings in Graph.prefs can also be written directly to set up
 * a case. The server address is always pointed back at Hospedeiro.etica before a test ends.
 */
package br.com.calvenex.caixa

import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.calvenex.caixa.data.Regras
import br.com.calvenex.caixa.host.Etica
import br.com.calvenex.caixa.host.Hospedeiro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start, login, server address, logout and session expiry. */
class SessaoTest : AppTest() {

    @Test
    fun iniciarMostraLoginEDepoisAsAbas() {
        // The version name is written into Robolectric's package manager before abrir, so that the
        // login screen shows this value.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9.0"
        abrir()
        esperar("Servidor: ${Hospedeiro.etica.url}")
        esperar("v0.9.0")
        // single() fails unless exactly one periodic job is registered under this unique name.
        val periodico = WorkManager.getInstance(app).getWorkInfosForUniqueWork("caixa-atualizacao").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodico.single().state)
        // Entering the foreground asks for a check at once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("caixa-atualizacao-agora").get().size)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("atualizacao"))
        // Calls the process's default uncaught-exception handler directly on the test thread, so
        // the app's handler runs without the test crashing.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("quebrou"))
        // The app's handler must have recorded the exception message in prefs.ultimoErro.
        assertTrue(Graph.prefs.ultimoErro.contains("quebrou"))

        entrar()
        // After a successful login the app first offers a faster sign-in; dismissing it leads to
        // the tabs.
        esperar("Entrar mais rápido?")
        tocar("Agora não")
        esperar("Histórico")
        listOf("Escanear", "Histórico", "Ajuda").forEach { tela.onNodeWithText(it).assertExists() }
    }

    @Test
    fun loginRecusaCamposVaziosSenhaErradaESemServidor() {
        abrir()
        // Tapping Entrar with both fields empty.
        tocar("Entrar")
        esperar("Informe usuário e senha da Ética.")

        entrar(senha = "errada")
        esperar("Usuário ou senha inválidos.")

        // A second Etica process is started only to get a port, and use closes it before the login
        // runs, so the saved base URL points at a port that no longer answers.
        Etica().use { parado -> Graph.prefs.baseUrl = parado.url }
        tela.onNodeWithText("Senha").performTextInput("1234")
        tocar("Entrar")
        esperar("Sem conexão com o servidor.")
        // A failed login, for any of the three reasons, leaves no token stored.
        assertNull(Graph.prefs.token)
    }

    @Test
    fun loginCertoSalvaASessao() {
        abrir()
        entrar("joao", "abcd")
        esperar("Entrar mais rápido?")
        tocar("Agora não")
        esperar("Histórico")
        assertTrue(Graph.logado.value)
        assertFalse(Graph.prefs.token.isNullOrBlank())
        assertEquals("JOAO SOUZA", Graph.prefs.usuarioNome)
        assertEquals("joao", Graph.prefs.ultimoLogin)
    }

    @Test
    fun servidorNormalizaRecusaEUsaPadrao() {
        abrir()
        tocar("Servidor: ${Hospedeiro.etica.url}")
        val campo = tela.onNodeWithText("Endereço")
        campo.performTextClearance()
        campo.performTextInput("ftp://x")
        tocar("Salvar")
        esperar("Endereço inválido.")

        campo.performTextClearance()
        campo.performTextInput("192.168.10.109:5080")
        tocar("Salvar")
        esperar("Servidor: http://192.168.10.109:5080")
        assertEquals("http://192.168.10.109:5080", Graph.prefs.baseUrl)

        // A non-default address is put in prefs so that "Usar padrão" has to change it.
        Graph.prefs.baseUrl = "https://caixa.example.com"
        tocar("Servidor: http://192.168.10.109:5080")
        tocar("Usar padrão")
        tocar("Salvar")
        assertEquals(Regras.SERVIDOR_PADRAO, Graph.prefs.baseUrl)
        Graph.prefs.baseUrl = Hospedeiro.etica.url // no test calls the address the code names
    }

    @Test
    fun sairEncerraASessaoNoServidor() {
        abrirLogado()
        // The token is kept so it can be replayed against the server after logout.
        val token = Graph.prefs.token
        tocar("Ajuda")
        tocar("Sair")
        // The login screen text shows the session was closed.
        esperar("Funciona só no Wi-Fi da empresa.")
        assertNull(Graph.prefs.token)
        // The stand-in ended that token: a call with it now gets 401.
        Graph.prefs.token = token
        // Graph.seguro returns a Result, so the failure is read from exceptionOrNull rather than
        // thrown.
        val r = kotlinx.coroutines.runBlocking { Graph.seguro { Graph.api.historico("") } }
        assertEquals(401, (r.exceptionOrNull() as br.com.calvenex.caixa.data.ApiException).code)
    }

    @Test
    fun respostaQuatroZeroUmSaiLocalmente() {
        abrirLogado()
        // A token the server never issued makes the next request, the search for 15260, fail with
        // 401.
        Graph.prefs.token = "vencido"
        digitar("15260")
        esperar("Funciona só no Wi-Fi da empresa.")
        // On that 401 the app logs out locally, clearing both the flag and the stored token.
        assertFalse(Graph.logado.value)
        assertNull(Graph.prefs.token)
    }
}
