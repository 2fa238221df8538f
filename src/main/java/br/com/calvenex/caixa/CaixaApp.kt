/*
 * Boots the app process: Graph is set up first, then a crash recorder is chained in front of the
 * previous default handler, the update notification channel is created, and update checks are
 * scheduled and also fired on each foreground start and stop.
 */
package br.com.calvenex.caixa

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import br.com.calvenex.caixa.update.UpdateWorker
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

class CaixaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Graph.init has to come before the crash handler is installed, because the handler writes
        // through Graph.prefs.
        Graph.init(this)
        val handlerAnterior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter(); ex.printStackTrace(PrintWriter(sw))
                // The stack trace is cut to its first 3500 characters. Any failure while saving is
                // swallowed so the previous handler still runs and the crash proceeds as before.
                Graph.prefs.ultimoErro = "${Instant.now()} ${sw.toString().take(3500)}"
            } catch (_: Throwable) {}
            handlerAnterior?.uncaughtException(thread, ex)
        }
        criarCanais()
        UpdateWorker.agendar(this)
        // Checa atualização sempre que o app entra ou sai do primeiro plano.
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    UpdateWorker.agora(this@CaixaApp)
                }

                override fun onStop(owner: LifecycleOwner) {
                    UpdateWorker.agora(this@CaixaApp)
                }
            })
        } catch (e: Exception) {
            Log.w("Caixa", "lifecycle", e)
        }
    }
    private fun criarCanais() {
        // Returns quietly, creating no channel, when the notification service is unavailable.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                "atualizacao", "Atualizações do app", NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Versão nova disponível ou confirmação de instalação." }
        )
    }
}

/**
 * Falls back to a fixed text when the throwable carries no message.
 */
fun Throwable.amigavel(): String = message ?: "Erro desconhecido."
