/*
 * Hosts the Compose UI: the activity may ask for notification permission and then sets Raiz as
 * content. Raiz picks a screen from Graph state: a non-null bloqueio shows the mandatory-update
 * screen, a logged-out user sees only the login route, and a logged-in one gets Principal.
 * Principal combines a bottom bar built from ABAS, banners driven by Updater.estado and the
 * install-permission invite, and a NavHost whose tab switches go through irAba so each tab keeps
 * its saved state.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import br.com.calvenex.caixa.ui.AjudaScreen
import br.com.calvenex.caixa.ui.AtualizacaoObrigatoriaScreen
import br.com.calvenex.caixa.ui.Cor
import br.com.calvenex.caixa.ui.EscanearAba
import br.com.calvenex.caixa.ui.FaixaAviso
import br.com.calvenex.caixa.ui.HistoricoScreen
import br.com.calvenex.caixa.ui.LocalSnack
import br.com.calvenex.caixa.ui.LoginScreen
import br.com.calvenex.caixa.ui.Fluxo
import br.com.calvenex.caixa.update.Updater
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    // Pede POST_NOTIFICATIONS; o resultado é ignorado.
    private val pedirNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate, as the splash-screen library
        // requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The prompt only appears on API 33 or later, where POST_NOTIFICATIONS is a runtime
        // permission. It is asked only when the camera permission is already granted and
        // notifications are not; otherwise nothing is asked here.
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
        setContent { Raiz() }
    }
}

/**
 * This order is the order of items in the bottom bar; each rota must match a composable route in
 * Principal's NavHost and a case in its icon choice.
 */
private val ABAS = listOf(
    Aba("escanear", "Escanear"),
    Aba("historico", "Histórico"),
    Aba("ajuda", "Ajuda"),
)

@Composable
fun Raiz() {
    // Both flows are collected as state, so any change to session or block state re-runs the
    // screen choice below.
    val logado by Graph.logado.collectAsState()
    val bloqueio by Graph.bloqueio.collectAsState()
    // Remembered for as long as Raiz stays in composition and published to Graph.snack, so the
    // update buttons can show messages through Graph.snack; before this runs, Graph.snack stays
    // null.
    val snack = remember { SnackbarHostState().also { Graph.snack = it } }
    val ctx = LocalContext.current

    // Verifica atualização ao abrir; falhas na verificação são ignoradas.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the check runs once when Raiz enters composition, not on
        // recompositions; any exception it throws is dropped.
        try {
            Updater.verificar(ctx)
        } catch (e: Exception) {
        }
    }
    // Fluxo é reiniciado quando não há login.
    LaunchedEffect(logado) { if (!logado) Fluxo.reiniciar() }

    CompositionLocalProvider(LocalSnack provides snack) {
        when {
            // Checagem de atualização obrigatória bloqueia TUDO (login incl.).
            bloqueio != null -> AtualizacaoObrigatoriaScreen(bloqueio!!)
            // The logged-out branch has its own NavHost with a single entrar route, so no tab
            // stack exists before login. Once logado turns true, Principal builds a fresh
            // controller.
            !logado -> Scaffold(
                containerColor = Cor.fundo,
                snackbarHost = { SnackbarHost(snack) },
            ) { pad -> NavHost(
                navController = rememberNavController(),
                startDestination = "entrar",
                modifier = Modifier.padding(pad),
            ) { composable("entrar") { LoginScreen() } } }
            else -> Principal(snack)
        }
    }
}

@Composable
private fun Principal(snack: SnackbarHostState) {
    val nav = rememberNavController()
    // Read as state so the bottom bar re-renders the selected item on every navigation. rota is
    // null before the NavHost sets its first destination, leaving no tab selected.
    val atual by nav.currentBackStackEntryAsState()
    val rota = atual?.destination?.route
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by Updater.estado.collectAsState()

    // Sem permissão de instalar atualizações → convite, até ser dispensado
    var podeInstalar by remember { mutableStateOf(Updater.podeInstalar(ctx)) }
    // Dismissal is read from prefs once and then mirrored in local state, so after Dispensar the
    // invite also stays hidden on later launches.
    var conviteDispensado by remember { mutableStateOf(Graph.prefs.updConviteDispensado) }
    // Install permission is granted in system settings outside the app, so it is re-read on every
    // resume, for example after coming back from the screen opened by Permitir.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        podeInstalar = Updater.podeInstalar(ctx)
    }
    // Logout runs in the composition scope; once Graph.sair reaches sairLocal, logado becomes
    // false and Raiz swaps Principal for the login branch.
    val sair: () -> Unit = { scope.launch { Graph.sair() } }

    Scaffold(
        containerColor = Cor.fundo,
        snackbarHost = { SnackbarHost(snack) },
        bottomBar = {
            NavigationBar(containerColor = Cor.superficie) {
                ABAS.forEach { a ->
                    NavigationBarItem(
                        selected = rota == a.rota,
                        onClick = { nav.irAba(a.rota) },
                        icon = {
                            Icon(
                                when (a.rota) {
                                    "escanear" -> Icons.Default.QrCodeScanner
                                    "historico" -> Icons.Default.ReceiptLong
                                    else -> Icons.AutoMirrored.Filled.HelpOutline
                                },
                                a.rotulo,
                            )
                        },
                        label = { Text(a.rotulo) },
                    )
                }
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Faixa de atualização
            when (val s = status) {
                is Updater.Estado.Disponivel -> Row(verticalAlignment = Alignment.CenterVertically) {
                    FaixaAviso("Nova versão ${s.v.nome} disponível.", Cor.ciano, Modifier.weight(1f))
                    TextButton(onClick = { scope.launch {
                        // Download failures are caught so the coroutine does not crash. They are
                        // reported through the shared snackbar, with a fallback text when the
                        // error has no message.
                        runCatching { Updater.baixar(ctx, s.v) }.onFailure {
                            Graph.snack?.mostrar(it.message ?: "Erro na atualização")
                        }
                    } }) { Text("Atualizar") }
                }
                is Updater.Estado.Baixando -> FaixaAviso("Baixando atualização… ${s.pct}%", Cor.ciano)
                is Updater.Estado.Pronto -> Row(verticalAlignment = Alignment.CenterVertically) {
                    FaixaAviso(s.aviso ?: "Atualização pronta.", Cor.verde, Modifier.weight(1f))
                    TextButton(onClick = { scope.launch {
                        runCatching { Updater.instalarBaixada(ctx) }.onFailure {
                            Graph.snack?.mostrar(it.message ?: "Erro na atualização")
                        }
                    } }) { Text("Instalar") }
                }
                is Updater.Estado.Instalando -> FaixaAviso("Instalando atualização…", Cor.ciano)
                is Updater.Estado.Erro -> Row(verticalAlignment = Alignment.CenterVertically) {
                    FaixaAviso("Atualização: ${s.msg}", Cor.erro, Modifier.weight(1f))
                    TextButton(onClick = { scope.launch {
                        // Retry starts a fresh check rather than repeating the failed step.
                        runCatching { Updater.checarAgora(ctx) }.onFailure {
                            Graph.snack?.mostrar(it.message ?: "Erro na atualização")
                        }
                    } }) { Text("Tentar de novo") }
                }
                else -> Unit
            }

            // Shown only while the permission is missing and the invite has not been dismissed.
            // Granting the permission hides it on the next resume, even without dismissal.
            if (!podeInstalar && !conviteDispensado) Row(verticalAlignment = Alignment.CenterVertically) {
                FaixaAviso("Permitir atualizações automáticas?", Cor.ambar, Modifier.weight(1f))
                TextButton(onClick = { Updater.abrirPermissao(ctx) }) { Text("Permitir") }
                TextButton(onClick = {
                    Graph.prefs.updConviteDispensado = true
                    conviteDispensado = true
                }) { Text("Dispensar") }
            }

            Box(Modifier.fillMaxSize()) {
                // escanear is the start destination, so it is also the target that irAba pops back
                // to.
                NavHost(nav, startDestination = "escanear") {
                    composable("escanear") { EscanearAba() }
                    composable("historico") { HistoricoScreen() }
                    composable("ajuda") { AjudaScreen(onSair = sair) }
                }
            }
        }
    }
}

/**
 * Switches tabs without stacking them. For example, from escanear, going to historico and then to
 * ajuda pops historico back to escanear, saving its state, before pushing ajuda. Back from any tab
 * therefore returns to escanear.
 */
private fun NavHostController.irAba(rota: String) {
    navigate(rota) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // launchSingleTop avoids a second copy when the current tab is tapped again; restoreState
        // brings back what saveState stored for the target tab.
        launchSingleTop = true
        restoreState = true
    }
}
