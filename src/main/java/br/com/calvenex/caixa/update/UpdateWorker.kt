/*
 * Runs update checks in the background through WorkManager, with doWork delegating to
 * Updater.verificar. The companion enqueues two uniquely named requests, one periodic and one
 * one-off, and each requires a connected network. Their KEEP policies keep at most one of each
 * queued, so repeated calls neither add nor reset work. Errors from WorkManager while enqueueing
 * are swallowed.
 */
package br.com.calvenex.caixa.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Conferência de nova versão em segundo plano, delegada ao Updater.
 */
class UpdateWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        try {
            Updater.verificar(applicationContext)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so WorkManager can stop the worker instead of seeing it
            // finish normally.
            throw e
        } catch (_: Exception) {
            // falhas são ignoradas; o trabalho termina com sucesso mesmo assim
        }
        // Because failures still return success, WorkManager never retries with backoff; the
        // periodic request simply runs again at its next interval.
        return Result.success()
    }

    companion object {
        private const val PERIODICO = "caixa-atualizacao"
        private const val AGORA = "caixa-atualizacao-agora"

        private fun rede() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Agenda a verificação periódica se não houver ciclo ativo. */
        fun agendar(ctx: Context) {
            try {
                // Fifteen minutes is the smallest interval WorkManager accepts for periodic work.
                val req = PeriodicWorkRequestBuilder<UpdateWorker>(
                    15, TimeUnit.MINUTES,
                ).setConstraints(rede()).build()
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    PERIODICO,
                    ExistingPeriodicWorkPolicy.KEEP,
                    req,
                )
            } catch (_: Exception) {}
        }

        /** Verificação imediata, assim que houver rede. */
        fun agora(ctx: Context) {
            try {
                val req = OneTimeWorkRequestBuilder<UpdateWorker>()
                    .setConstraints(rede())
                    .build()
                // With KEEP, a call made while an immediate check is still pending or running is
                // dropped.
                WorkManager.getInstance(ctx).enqueueUniqueWork(
                    AGORA,
                    ExistingWorkPolicy.KEEP,
                    req,
                )
            } catch (_: Exception) {}
        }
    }
}
