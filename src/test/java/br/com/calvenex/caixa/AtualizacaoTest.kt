package br.com.calvenex.caixa

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import br.com.calvenex.caixa.data.Regras
import br.com.calvenex.caixa.data.VersaoInfo
import br.com.calvenex.caixa.host.Etica
import br.com.calvenex.caixa.host.Hospedeiro
import br.com.calvenex.caixa.host.SombraSessao
import br.com.calvenex.caixa.update.InstallResultReceiver
import br.com.calvenex.caixa.update.UpdateWorker
import br.com.calvenex.caixa.update.Updater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The update, in the foreground, in the background and when mandatory. */
class AtualizacaoTest : AppTest() {
    private fun notificacoes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.text") }

    @Test
    fun faixaBaixaConfereEInstala() {
        abrirLogado()
        esperar("Nova versão 1.0.1 disponível.")
        assertTrue(notificacoes().contains("Versão 1.0.1 disponível."))
        tocar("Atualizar")
        esperar("Versão 1.0.1 baixada e conferida.")
        tocar("Instalar")
        esperar("Instalando atualização…")
        tela.waitUntil(5_000) { SombraSessao.comitada }
        SombraSessao.terminar(app, PackageInstaller.STATUS_FAILURE)
        esperar("Atualização: ${Regras.textoFalhaInstalacao(PackageInstaller.STATUS_FAILURE)}")
        tocar("Tentar de novo")
        esperar("Nova versão 1.0.1 disponível.")
        tocar("Dispensar")
        assertTrue(Graph.prefs.updConviteDispensado)
    }

    @Test
    fun recebedorConfirmacaoEmPrimeiroPlanoOuNotificacao() {
        val v = VersaoInfo(2, "1.0.1", "/apk/caixa-2.apk", "", false, "")
        Updater.emInstalacao = v
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val resultado = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar)
        InstallResultReceiver().onReceive(app, resultado)
        assertTrue(notificacoes().contains("Toque para confirmar a instalação."))
        assertEquals(Updater.Estado.Instalando(v), Updater.estado.value)

        abrir()
        InstallResultReceiver().onReceive(app, resultado)
        assertEquals(confirmar.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun trabalhadorInstalaSozinhoEmSegundoPlano() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val r = runBlocking { TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), r)
        assertTrue(Updater.estado.value is Updater.Estado.Instalando)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        SombraSessao.terminar(app, PackageInstaller.STATUS_SUCCESS)
        assertTrue(Graph.prefs.updUltimaAuto > 0)
    }

    @Test
    fun baixarRecusaEnderecoHashEAssinatura() {
        val v = runBlocking { Graph.api.versao() }!!
        runBlocking { Updater.baixar(app, v.copy(url = "http://outro.example/caixa.apk")) }
        assertEquals("Endereço da atualização não é o do servidor configurado.", (Updater.estado.value as Updater.Estado.Erro).msg)
        runBlocking { Updater.baixar(app, v.copy(sha256 = "0".repeat(64))) }
        assertEquals("O arquivo baixado está corrompido. Tente de novo.", (Updater.estado.value as Updater.Estado.Erro).msg)
        Hospedeiro.dispositivo(app, assinatura = Signature("outra".toByteArray()))
        runBlocking { Updater.baixar(app, v) }
        assertEquals("Assinatura do arquivo não confere com a do app instalado.", (Updater.estado.value as Updater.Estado.Erro).msg)
        Hospedeiro.dispositivo(app, versao = 1)
        runBlocking { Updater.baixar(app, v) }
        assertEquals("O arquivo baixado não é mais novo que a versão instalada.", (Updater.estado.value as Updater.Estado.Erro).msg)
    }

    @Test
    fun obrigatoriaBloqueiaEAtualizaAgora() {
        Etica("--minimo", "2").use { etica ->
            Graph.prefs.baseUrl = etica.url
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9.0"
            abrir()
            esperar("Instalada: 0.9.0 · nova: 1.0.1")
            assertEquals(2, Graph.bloqueio.value!!.minimo)
            tocar("Atualizar agora")
            esperar("Instalando… Se o Android pedir")
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        }
    }
}
