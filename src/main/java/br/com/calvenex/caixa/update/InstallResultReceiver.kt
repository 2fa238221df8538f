/*
 * Reacts to the broadcast that PackageInstaller sends for the install session. It reads the status
 * and the version that Updater.emInstalacao holds for the install in progress. Results reach the
 * rest of the app only through Updater: notificar for the confirmation prompt, and the estado
 * value for progress or failure. The whole handler runs inside runCatching, so any exception it
 * throws is silently discarded.
 */
package br.com.calvenex.caixa.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import br.com.calvenex.caixa.data.Regras
import br.com.calvenex.caixa.data.VersaoInfo

/**
 * Recebe o resultado da sessão do PackageInstaller.
 *
 * - STATUS_PENDING_USER_ACTION: o Android entrega a tela de confirmação
 *   (Intent em EXTRA_INTENT). Em primeiro plano, abre direto; se o
 *   startActivity falhar, mostra uma notificação com o mesmo
 *   PendingIntent. Em segundo plano, só a notificação.
 * - STATUS_SUCCESS: só registra no log.
 * - Outros: publica o estado de erro no `Updater`.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        runCatching {
            // A broadcast without a status extra is treated as STATUS_FAILURE and so ends in the
            // error branch.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            // Read once up front and may be null; in that case no Instalando state is published
            // and the error carries a null version.
            val versao: VersaoInfo? = Updater.emInstalacao
            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // API 33 added the typed getParcelableExtra overload; older releases only have
                    // the deprecated untyped one.
                    val confirmar: Intent? = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }
                    if (confirmar != null) {
                        // Needed because the activity is started from a receiver context, which
                        // has no task of its own.
                        confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (Updater.emPrimeiroPlano()) {
                            val abriu = runCatching { context.startActivity(confirmar) }
                            if (abriu.isFailure) {
                                // The fixed request code 78 with FLAG_UPDATE_CURRENT makes a later
                                // prompt update the existing PendingIntent rather than create a
                                // second one.
                                val pi = PendingIntent.getActivity(
                                    context, 78, confirmar,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                                )
                                Updater.notificar(
                                    context,
                                    "Atualização do Prime Caixa",
                                    "Toque para confirmar a instalação.",
                                    pi,
                                )
                            }
                        } else {
                            val pi = PendingIntent.getActivity(
                                context, 78, confirmar,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                            Updater.notificar(
                                context,
                                "Atualização do Prime Caixa",
                                "Toque para confirmar a instalação.",
                                pi,
                            )
                        }
                    }
                    // Published whether or not a confirmation intent was present.
                    versao?.let {
                        Updater.estado.value = Updater.Estado.Instalando(it)
                    }
                }
                // Success leaves estado untouched.
                PackageInstaller.STATUS_SUCCESS -> Log.i("CaixaUpdate", "instalação concluída")
                else -> {
                    Log.w("CaixaUpdate", "instalação status=$status")
                    Updater.estado.value = Updater.Estado.Erro(
                        versao, Regras.textoFalhaInstalacao(status),
                    )
                }
            }
        }
    }
}
