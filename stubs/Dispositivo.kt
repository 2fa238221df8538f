/*
 * Device stand-ins for the host's part, mending two places where Robolectric's own shadows
 * do not play the device as Android does. Registered in robolectric.properties; not part of the app.
 *  - The fingerprint sensor: Robolectric's ShadowBiometricPrompt reports success without the
 *    prompt's CryptoObject; the system hands it back, and the app's key only works through it.
 *  - The package installer: Robolectric's session reports success on commit at once and without
 *    EXTRA_STATUS; the system reports later, always with a status.
 */
package br.com.calvenex.caixa.host

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = 28, isInAndroidSdk = false)
class SombraBiometricPrompt : ShadowBiometricPrompt() {
    @Filter(order = Filter.Order.AFTER)
    public override fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        super.authenticate(crypto, cancel, executor, callback)
        sessao = { executor.execute { callback.onAuthenticationSucceeded(resultado(crypto)) } }
    }

    companion object {
        private var sessao: (() -> Unit)? = null

        /** The user's finger is recognised on the open prompt. */
        fun reconhecer() {
            val s = checkNotNull(sessao) { "No prompt open" }
            sessao = null
            reset()
            s()
        }

        private fun resultado(crypto: BiometricPrompt.CryptoObject): BiometricPrompt.AuthenticationResult =
            ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
    }
}

@Implements(PackageInstaller.Session::class)
class SombraSessao : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        recebedor = statusReceiver
    }

    companion object {
        @Volatile
        private var recebedor: IntentSender? = null

        val comitada get() = recebedor != null

        /** The installer finishes the last committed session with [status]. */
        fun terminar(ctx: Context, status: Int, extras: Intent = Intent()) {
            val r = checkNotNull(recebedor) { "No session committed" }
            recebedor = null
            r.sendIntent(ctx, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        }
    }
}
