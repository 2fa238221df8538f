package br.com.calvenex.caixa

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : FragmentActivity() {

    // Pede POST_NOTIFICATIONS; o resultado é ignorado.
    private val pedirNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Asks for notifications only on API 33+, only if the camera is already granted and
        // notifications are not yet.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            try {
                pedirNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
            } catch (_: Exception) { /* falha ao pedir a permissão é ignorada */ }
        }
        setContent { Composicao() }
    }
}

@Composable
private fun Composicao() {
    val vm: RootViewModel = viewModel()
    val logado by Graph.logado.collectAsState()
    val bloqueio by Graph.bloqueio.collectAsState()

    // Bloqueio pendente: limpa o token local e volta pro login com o aviso.
    val jaAvisado = remember { mutableStateOf(false) }
    // The flag survives recompositions, so the token is cleared at most once while this composable
    // stays in composition.
    if (bloqueio != null && !jaAvisado.value) {
        jaAvisado.value = true
        Graph.prefs.limparTokenCaixa()
        // Logs out here without sairLocal, keeping the rest of the stored preferences.
        Graph.logado.value = false
    }
    // The Bloqueio itself is passed to the login screen as the warning.
    val msgFimDeTurno = bloqueio

    val animarTeclado = false

    when {
        // Checked before logado so the warning shows even right after logout.
        bloqueio != null -> {
            // Limpa o bloqueio depois de 4 s.
            LaunchedEffect(Unit) {
                // Leaving this branch cancels the wait; after 4000 ms the cleared bloqueio drops
                // to the plain login branch.
                kotlinx.coroutines.delay(4000)
                if (Graph.bloqueio.value != null) Graph.bloqueio.value = null
            }
            LoginScreen(
                nomeBase = null,
                podeTrocarBase = true,
                aviso = msgFimDeTurno,
                vm = vm,
                animarTeclado = false,
            )
        }
        !logado -> LoginScreen(
            nomeBase = vm.nomeBase(),
            podeTrocarBase = true,
            aviso = null,
            vm = vm,
            animarTeclado = animarTeclado,
        )
        else -> AppShell(animarTeclado = animarTeclado)
    }
}
