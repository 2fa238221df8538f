/*
 * The host's part under Robolectric, shared by the start (Inicio) and the tests: what Android and
 * the device do around the app that Robolectric doesn't. Not part of the app.
 *  - Before CaixaApp.onCreate (through SombraCaixaApp): registers the AndroidKeyStore stand-in,
 *    creates the manifest's content providers as a fresh process does, and points the base-URL
 *    setting (Prefs.baseUrl) at the ERP server's stand-in, stubs/etica.py, started on 127.0.0.1.
 *  - The package manager's view of this build and of the downloaded update (dispositivo).
 */
package br.com.calvenex.caixa.host

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import br.com.calvenex.caixa.CaixaApp
import br.com.calvenex.caixa.data.Prefs
import com.google.mlkit.common.internal.MlKitInitProvider
import java.io.Closeable
import java.io.File
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The ERP server's stand-in as a child process; [url] is its base URL. */
class Etica(vararg opcoes: String) : Closeable {
    private val processo = ProcessBuilder(listOf("python3", "stubs/etica.py", "--porta", "0") + opcoes)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val url: String = processo.inputStream.bufferedReader().readLine()?.substringAfter(" em ")?.trim()
        ?: error("stubs/etica.py did not start")

    override fun close() {
        processo.destroy()
        processo.waitFor()
    }
}

object Hospedeiro {
    /** Certificate that "signs" this build on the stand-in device. */
    val ASSINATURA = Signature("caixa-build".toByteArray())

    /** One stand-in server for the whole run; a test may start its own [Etica]. */
    val etica: Etica by lazy { Etica().also { e -> Runtime.getRuntime().addShutdownHook(Thread { e.close() }) } }

    /** What Android does for a new process before Application.onCreate. */
    fun antesDoApp(app: Application) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(ChaveiroAndroid())
        // androidx.startup, WorkManager, ML Kit and ProcessLifecycleOwner keep process-wide statics that
        // outlive Robolectric's Application of each test; cleared as a new process has them.
        estatico("androidx.startup.AppInitializer", "sInstance", null)
        estatico("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null)
        estatico("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null)
        estatico("com.google.mlkit.common.sdkinternal.MlKitContext", "zzb", null) // its instance
        val processo = ProcessLifecycleOwner.get()
        for ((campo, valor) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(campo).apply { isAccessible = true }.set(processo, valor)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        Prefs(app).baseUrl = etica.url
        dispositivo(app)
    }

    /**
     * The package manager's view: this build signed with [ASSINATURA], and the update downloaded
     * to the app's cache seen as [pacote] at [versao], signed with [assinatura].
     */
    fun dispositivo(
        app: Application,
        pacote: String = app.packageName,
        versao: Long = 2,
        assinatura: Signature = ASSINATURA,
    ) {
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = assinado(ASSINATURA)
        pm.setPackageArchiveInfo(
            File(app.cacheDir, "atualizacao.apk").path,
            PackageInfo().apply { packageName = pacote; longVersionCode = versao; signingInfo = assinado(assinatura) },
        )
    }

    private fun assinado(s: Signature): SigningInfo =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(s)) }

    private fun estatico(classe: String, campo: String, valor: Any?) =
        Class.forName(classe).getDeclaredField(campo).apply { isAccessible = true }.set(null, valor)
}

/** Runs the host's part before CaixaApp.onCreate, as Android creates providers before it. */
@Implements(CaixaApp::class)
class SombraCaixaApp : ShadowApplication() {
    @RealObject
    lateinit var app: CaixaApp

    @Implementation
    fun onCreate() {
        Hospedeiro.antesDoApp(app)
        reflector(Direto::class.java, app).onCreate()
    }

    @ForType(CaixaApp::class)
    interface Direto {
        @Direct
        fun onCreate()
    }
}
