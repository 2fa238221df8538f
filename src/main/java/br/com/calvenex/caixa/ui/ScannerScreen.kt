/*
 * Reads a payment-slip or invoice barcode from the back camera, or takes a typed number, and hands
 * either one to Fluxo.buscar. ScannerScreen owns the screen state: camera permission, torch, the
 * typing dialog and any camera-open error. It shows the live camera with an aiming frame only when
 * permission is granted and no error is recorded; otherwise it shows SemCamera. CameraLeitor binds
 * a preview and an analysis use case to the lifecycle and sends each frame through analisar to an
 * ML Kit scanner limited to Code 128 and ITF. An AtomicBoolean latch lets only the first accepted
 * code reach aoLer. A camera-open failure stores an error, which swaps in SemCamera and opens
 * DigitarDialog; its retry clears the error so CameraLeitor binds the camera again.
 */
package br.com.calvenex.caixa.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import br.com.calvenex.caixa.R
import br.com.calvenex.caixa.data.Codigo
import br.com.calvenex.caixa.seguranca.acharActivity
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Tela de leitura: camera lendo codigo de barras (ITF / Code 128) ou numero digitado.

private fun temCamera(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Two entry points reach Fluxo.buscar here: aoLer for camera reads and DigitarDialog's onBuscar
 * for typed numbers. Only the first of these beeps, vibrates and turns the torch off.
 */
@Composable
fun ScannerScreen() {
    val ctx = LocalContext.current
    // The initial value is read once, on first composition. After that it changes only through the
    // launcher result and the ON_RESUME check below.
    var temPermissao by remember { mutableStateOf(temCamera(ctx)) }
    // Set only by a refused launcher request and never reset here. The permanent-denial check
    // needs it because the rationale flag is also false before anything was ever asked.
    var negouPermissao by remember { mutableStateOf(false) }
    var lanterna by remember { mutableStateOf(false) }
    // Three things open the dialog: the bottom button, a refused permission and a camera-open
    // failure.
    var digitando by remember { mutableStateOf(false) }
    // While this is non-null, CameraLeitor leaves the composition, which runs its onDispose and
    // unbinds the camera. Setting it back to null composes CameraLeitor again, and that binds a
    // fresh camera.
    var erroCamera by remember { mutableStateOf<String?>(null) }
    // Aviso mostrado junto ao campo de digitar quando a camera nao esta disponivel.
    var avisoDigitar by remember { mutableStateOf<String?>(null) }

    val launcherPermissao = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedida ->
        temPermissao = concedida
        // Recusou: marca a recusa e leva o operador ao campo de digitar.
        if (!concedida) {
            // The flag must be set before the next recomposition so SemCamera can test for
            // permanent denial.
            negouPermissao = true
            avisoDigitar = "Câmera não disponível (permissão negada). Digite o número."
            digitando = true
        }
    }

    // Volta das configuracoes do app: reavalia a permissao.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // A permission granted in the system settings takes effect on return to the screen, with
        // no new request.
        temPermissao = temCamera(ctx)
    }

    // Pede a permissao automaticamente ao abrir, so se ainda nao tem a permissao.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition, not on
        // recomposition. A refused request is therefore not repeated automatically while the
        // screen stays open.
        if (!temCamera(ctx)) {
            // Uma falha ao abrir o pedido nao derruba a tela.
            runCatching { launcherPermissao.launch(Manifest.permission.CAMERA) }
        }
    }

    // Leu um codigo: bipe + vibracao, apaga a lanterna e busca.
    val aoLer = remember(ctx) {
        { codigo: String ->
            avisarLeitura(ctx)
            // Switching this state off makes the LaunchedEffect in CameraLeitor call
            // enableTorch(false) on the bound camera.
            lanterna = false
            // The lambda is remembered per ctx, so CameraLeitor gets a stable instance, and
            // rememberUpdatedState covers the case where ctx changes.
            Fluxo.buscar(codigo)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The torch toggle at the bottom uses the same condition, so the torch is offered only
        // while a camera may be bound.
        if (temPermissao && erroCamera == null) {
            // On an open failure, the error switches this branch off and the dialog opens with its
            // own warning in place of any earlier one.
            CameraLeitor(lanterna = lanterna, aoLer = aoLer, aoFalharCamera = { msg ->
                erroCamera = msg
                avisoDigitar = "A câmera não abriu. Digite o número."
                digitando = true
            })
            MolduraMira()
        } else {
            // Negado com "nao perguntar de novo": o pedido nao volta, so pelas configuracoes.
            val negadoPermanente = negouPermissao && run {
                // acharActivity may yield null. In that case negadoPermanente stays false, and the
                // button asks for the permission again instead of opening the settings.
                val act = ctx.acharActivity()
                // shouldShowRequestPermissionRationale is false both after "don't ask again" and
                // before any request. That is why this check counts only after negouPermissao is
                // set.
                act != null && !act.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
            }
            SemCamera(
                falha = erroCamera,
                negadoPermanente = negadoPermanente,
                onPedirPermissao = {
                    if (erroCamera != null) {
                        // This re-enters the camera branch only if temPermissao is still true.
                        // Otherwise SemCamera shows the permission request instead.
                        erroCamera = null // tentar abrir a camera de novo
                    } else if (negadoPermanente) {
                        // The system will not show the request dialog again, so the settings
                        // screen is the only remaining path.
                        abrirConfigApp(ctx)
                    } else {
                        // The result lands in the launcher callback, which updates temPermissao
                        // and may open the dialog.
                        launcherPermissao.launch(Manifest.permission.CAMERA)
                    }
                }
            )
        }

        // Cabecalho sobreposto (instrucao curta).
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Escanear boleto ou nota fiscal", color = Cor.verde, style = MaterialTheme.typography.titleLarge)
            Text(
                "Aponte para o código de barras. Com o boleto, deite o celular " +
                    "na horizontal se não ler.",
                color = Cor.texto,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Barra inferior: lanterna (so com a camera aberta) + digitar numero.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A semantics descreve a acao conforme o estado da lanterna.
            if (temPermissao && erroCamera == null) {
                // The content description follows lanterna, so it always names the action the next
                // tap will perform.
                FilledIconToggleButton(
                    checked = lanterna,
                    onCheckedChange = { lanterna = it },
                    modifier = Modifier
                        .size(64.dp)
                        .semantics {
                            contentDescription = if (lanterna) "Desligar lanterna" else "Ligar lanterna"
                        },
                    colors = IconButtonDefaults.filledIconToggleButtonColors(
                        containerColor = Cor.superficie2,
                        contentColor = Cor.texto,
                        checkedContainerColor = Cor.ambar, // ligada: ambar
                        checkedContentColor = Cor.fundo
                    )
                ) {
                    // Color.Unspecified keeps the drawable's own colours instead of the button's
                    // content colour.
                    Icon(painterResource(R.drawable.ic_lanterna), null, Modifier.size(40.dp), tint = Color.Unspecified)
                }
            }
            // weight(1f) gives this button the rest of the row, or the whole row when the torch
            // toggle is hidden.
            BotaoGrande(
                texto = "Digitar número do boleto ou pedido",
                onClick = { avisoDigitar = null; digitando = true },
                modifier = Modifier.weight(1f),
                icone = Icons.Filled.Edit,
                altura = 64
            )
        }
    }

    if (digitando) {
        // Both closing paths clear avisoDigitar, so a warning from a past camera failure does not
        // come back when the button opens the dialog.
        DigitarDialog(
            aviso = avisoDigitar,
            onFechar = { digitando = false; avisoDigitar = null },
            onBuscar = { codigo ->
                digitando = false
                avisoDigitar = null
                Fluxo.buscar(codigo)
            }
        )
    }
}

/** Moldura de mira sobre a camera, com a linha central. */
@Composable
private fun MolduraMira() {
    // The frame is only a visual guide. analisar sends the whole camera frame to ML Kit, not the
    // area inside this border.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .height(170.dp)
                .border(BorderStroke(3.dp, Cor.verde.copy(alpha = 0.90f)), RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The centre line spans 94% of the inner box, which itself spans 90% of the screen
            // width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.94f)
                    .height(2.dp)
                    .background(Cor.ambar.copy(alpha = 0.80f))
            )
        }
    }
}

/**
 * Shown in place of the camera, either for a camera-open failure (falha not null) or for a missing
 * permission. The single button calls onPedirPermissao, and ScannerScreen decides there whether
 * that means retry, request or settings.
 */
@Composable
private fun SemCamera(falha: String?, negadoPermanente: Boolean, onPedirPermissao: () -> Unit) {
    // The top and bottom padding keep the content clear of the header and the button bar that
    // ScannerScreen draws over this column. The scroll keeps it reachable on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cor.fundo)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .padding(top = 96.dp, bottom = 110.dp), // afasta das barras sobrepostas
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Logo(110)
        Spacer(Modifier.height(16.dp))
        // A failure takes priority over the permission text, because it can only be set while the
        // camera branch was active.
        when {
            // Falha apos ter a permissao: mensagem propria em vez de pedir a permissao.
            falha != null -> {
                Text("Não consegui abrir a câmera", color = Cor.ambar, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(falha, color = Cor.texto, textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                // Retry clears the error in ScannerScreen, which composes CameraLeitor again.
                BotaoGrande("Tentar de novo", onPedirPermissao, Modifier.fillMaxWidth())
            }
            else -> {
                Text("O app precisa da câmera", color = Cor.verde, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(
                    "A câmera é usada só para ler o código de barras do boleto ou " +
                        "da nota fiscal. Nenhuma foto é guardada nem enviada.",
                    color = Cor.texto,
                    textAlign = TextAlign.Center
                )
                // The extra instruction appears only when the system will no longer show the
                // request dialog.
                if (negadoPermanente) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "A permissão foi negada. Abra as configurações do app, " +
                            "toque em Permissões > Câmera > Permitir.",
                        color = Cor.ambar,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(Modifier.height(20.dp))
                // The label matches what onPedirPermissao will do in the same state.
                BotaoGrande(
                    texto = if (negadoPermanente) "Abrir configurações" else "Permitir câmera",
                    onClick = onPedirPermissao,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Ou toque em \"Digitar número do boleto ou pedido\" abaixo: o processo é o mesmo.",
                    color = Cor.texto2,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/** Abre a tela de configuracoes deste app. */
private fun abrirConfigApp(ctx: Context) {
    // If no activity can handle the intent, the exception is swallowed and the tap does nothing.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that may not be an Activity.
        ctx.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${ctx.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** Bipe + vibracao curtos assim que um codigo e lido. Falhas sao ignoradas: o aviso
 *  nunca pode impedir a busca. */
private fun avisarLeitura(ctx: Context) {
    // The tone and the vibration sit in separate runCatching blocks, so a failed tone still lets
    // the vibration run.
    runCatching {
        // Volume 90 on the 0 to 100 ToneGenerator scale, and the beep lasts 150 ms.
        val tom = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
        tom.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        // The release is posted 400 ms later so the 150 ms tone can finish, because releasing at
        // once would cut it off. The delayed release is also wrapped in runCatching.
        Handler(Looper.getMainLooper()).postDelayed({ runCatching { tom.release() } }, 400)
    }
    runCatching {
        @Suppress("DEPRECATION")
        val vibrador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the vibrator comes from VibratorManager, and the older system service is
            // used below that.
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // A 120 ms pulse at the device's default strength. A null vibrator skips it silently.
        vibrador?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

/**
 * It binds the camera once per lifecycle owner and reports through aoLer (first decoded code) and
 * aoFalharCamera (open failure). The torch follows lanterna through a separate effect, without
 * rebinding.
 */
@Composable
private fun CameraLeitor(
    lanterna: Boolean,
    aoLer: (String) -> Unit,
    aoFalharCamera: (String) -> Unit
) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Callbacks sempre nas versoes mais novas: o bind do CameraX NAO reroda a cada
    // recomposicao, entao sem isso uma lambda antiga ficaria presa.
    val aoCodigo by rememberUpdatedState(aoLer)
    // The analyzer and the provider listener are created once, inside DisposableEffect. They read
    // these delegates so they always call the latest lambdas.
    val aoErro by rememberUpdatedState(aoFalharCamera)

    // Modo COMPATIBLE (TextureView) para a imagem da camera.
    val previewView = remember {
        // FILL_CENTER fills the view and crops the overflow. The view is remembered, so the
        // preview surface and touch listener survive recomposition.
        PreviewView(ctx).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            contentDescription = "Imagem da câmera para ler o código de barras"
        }
    }
    // Camera ligada, exposta para a lanterna.
    val cameraRef = remember { mutableStateOf<Camera?>(null) }

    // Keyed on lifecycleOwner only. Changing lanterna or the callbacks does not rebind; a new
    // owner disposes this binding and creates another.
    DisposableEffect(lifecycleOwner) {
        // Read by the provider listener and by the analyzer callback. After dispose, neither binds
        // a camera nor delivers a code.
        var bound = true
        // Trava: entrega um codigo so, mesmo que varios quadros o tragam.
        val jaLeu = AtomicBoolean(false)
        // One thread, so frames are analysed one at a time, in order.
        val executor = Executors.newSingleThreadExecutor()
        // Limiting the scanner to two formats means other barcode types are never returned.
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_CODE_128, Barcode.FORMAT_ITF)
                .build()
        )
        val providerFuture = ProcessCameraProvider.getInstance(ctx)
        var provider: ProcessCameraProvider? = null
        providerFuture.addListener({
            // The listener can fire after onDispose. In that case nothing is bound, and provider
            // stays null.
            if (!bound) return@addListener // tela fechou antes da camera abrir
            try {
                val cameraProvider = providerFuture.get()
                // Saved so onDispose can unbind it. If dispose runs before this line, there is
                // nothing to unbind.
                provider = cameraProvider

                // The preview draws into the remembered PreviewView's surface.
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

                // Analise em 1080p (ou na resolucao mais proxima disponivel).
                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(
                        ResolutionSelector.Builder()
                            .setResolutionStrategy(
                                ResolutionStrategy(
                                    Size(1920, 1080),
                                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                                )
                            )
                            .build()
                    )
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also {
                        // With KEEP_ONLY_LATEST, frames that arrive while one is being analysed
                        // are dropped, so no frames pile up in a queue.
                        it.setAnalyzer(executor) { imagem ->
                            analisar(imagem, scanner, jaLeu) { codigo ->
                                if (bound) aoCodigo(codigo)
                            }
                        }
                    }

                // Clears any use cases already bound on the process-wide provider, so this bind
                // does not conflict with an earlier one.
                cameraProvider.unbindAll()
                // Binding to lifecycleOwner makes the camera stop and start with that lifecycle on
                // its own.
                val camera = cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
                )
                // Publishing the camera triggers the torch effect, which applies the current
                // lanterna value.
                cameraRef.value = camera

                // Toque na imagem: foca e mede naquele ponto.
                previewView.setOnTouchListener { view, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        runCatching {
                            // The factory maps view coordinates to sensor coordinates, so focus
                            // lands where the finger lifted.
                            val ponto = previewView.meteringPointFactory.createPoint(event.x, event.y)
                            camera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(ponto).build())
                        }
                        // performClick keeps accessibility click handling. Returning true consumes
                        // every touch event on the view.
                        view.performClick()
                    }
                    true
                }
            } catch (e: Exception) {
                // Registra so o tipo da falha, nunca o conteudo de um codigo.
                Log.w("CaixaCamera", "abrir: ${e.javaClass.simpleName}")
                // This goes through aoErro, the latest callback. ScannerScreen then removes
                // CameraLeitor, and that runs onDispose.
                aoErro("Feche outros apps que usam a câmera e tente de novo. Ou digite o número.")
            }
        }, ContextCompat.getMainExecutor(ctx))

        onDispose {
            // bound is cleared first, so a listener or frame already in flight stops before the
            // resources below are released.
            bound = false
            cameraRef.value = null
            runCatching { provider?.unbindAll() }
            // shutdown lets the frame being analysed finish but accepts no new tasks.
            executor.shutdown()
            scanner.close()
        }
    }

    // Liga/desliga a lanterna quando a camera ou o estado mudam; sem flash, nada acontece.
    LaunchedEffect(cameraRef.value, lanterna) {
        // Nothing happens until a camera is bound. The effect runs again when cameraRef or
        // lanterna changes.
        val camera = cameraRef.value ?: return@LaunchedEffect
        // enableTorch is only called when the camera reports a flash unit.
        if (camera.cameraInfo.hasFlashUnit()) runCatching { camera.cameraControl.enableTorch(lanterna) }
    }

    // The factory returns the remembered view, so the surface provider set during binding stays
    // valid.
    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
}

/**
 * Every path must close imageProxy. With KEEP_ONLY_LATEST the analyzer receives no new frame until
 * the current one is closed.
 */
private fun analisar(
    imageProxy: ImageProxy,
    scanner: BarcodeScanner,
    jaLeu: AtomicBoolean,
    aoCodigo: (String) -> Unit
) {
    val mediaImage = imageProxy.image
    // Once a code has been delivered, each later frame is closed straight away without reaching ML
    // Kit.
    if (mediaImage == null || jaLeu.get()) {
        imageProxy.close()
        return
    }
    val input = try {
        // The rotation is passed so ML Kit decodes the frame upright. A conversion error drops
        // this frame only.
        InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
    } catch (e: Exception) {
        imageProxy.close()
        return
    }
    // The frame stays open until ML Kit finishes, whether it succeeds or fails, so the next frame
    // waits for this result.
    scanner.process(input)
        .addOnSuccessListener { barcodes ->
            if (jaLeu.get()) return@addOnSuccessListener
            for (b in barcodes) {
                // Either value may be null, and Codigo.leituraCamera receives it as is.
                val bruto = b.rawValue ?: b.displayValue
                // A barcode that leituraCamera rejects (returns null) is skipped, and the loop
                // tries the next one in the same frame.
                val codigo = Codigo.leituraCamera(bruto) ?: continue
                // Only one compareAndSet can switch the latch from false to true. Example: two
                // frames both decode a code; the first wins and delivers, and the second finds the
                // latch set and delivers nothing.
                if (jaLeu.compareAndSet(false, true)) {
                    aoCodigo(codigo)
                    break
                }
            }
        }
        .addOnCompleteListener { imageProxy.close() }
}

/**
 * Checks the text with Codigo.digitado and calls onBuscar only with its codigo. Otherwise it shows
 * that entry's erro.
 */
@Composable
private fun DigitarDialog(aviso: String?, onFechar: () -> Unit, onBuscar: (String) -> Unit) {
    // The state lives only while the dialog is composed. Closing removes the dialog, so it opens
    // empty next time.
    var texto by remember { mutableStateOf("") }
    var erro by remember { mutableStateOf<String?>(null) }
    val foco = remember { FocusRequester() }
    // Focus is requested once on opening, and a failure is ignored, leaving the field unfocused.
    LaunchedEffect(Unit) { runCatching { foco.requestFocus() } }

    // The Buscar button and the keyboard Search action both run the same Codigo.digitado check, so
    // any change must be applied to both.
    AlertDialog(
        onDismissRequest = onFechar,
        containerColor = Cor.superficie,
        confirmButton = {
            BotaoGrande(
                texto = "Buscar",
                onClick = {
                    val entrada = Codigo.digitado(texto)
                    val codigo = entrada.codigo
                    if (codigo != null) onBuscar(codigo) else erro = entrada.erro
                },
                icone = Icons.Filled.Search,
                altura = 52
            )
        },
        dismissButton = { TextButton(onClick = onFechar) { Text("Cancelar") } },
        title = { Text("Digitar número") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // The warning comes from ScannerScreen after a refused permission or a camera
                // failure.
                if (aviso != null) {
                    Text(
                        aviso,
                        color = Cor.ambar,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Text(
                    "Número do boleto, do pedido ou da nota fiscal. Também aceita a linha " +
                        "digitável do boleto (pode ter espaços e pontos). Depois o processo " +
                        "é o mesmo da câmera.",
                    color = Cor.texto2
                )
                Spacer(Modifier.height(12.dp))
                // Numero grande pra conferir antes de buscar.
                val estiloNumero = MaterialTheme.typography.titleLarge
                    .copy(fontWeight = FontWeight.SemiBold)
                // Input is reduced to digits, spaces and dots and cut to 60 characters, so pasting
                // "12-34" leaves "1234". Each edit clears the previous error.
                OutlinedTextField(
                    value = texto,
                    onValueChange = { novo ->
                        // Aceita digitos e os separadores comuns da linha digitavel; limita tamanho.
                        texto = novo.filter { it.isDigit() || it == ' ' || it == '.' }.take(60)
                        erro = null
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(foco),
                    textStyle = estiloNumero,
                    label = { Text("Número") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Search
                    ),
                    keyboardActions = KeyboardActions(onSearch = {
                        val e = Codigo.digitado(texto)
                        val c = e.codigo
                        if (c != null) onBuscar(c) else erro = e.erro
                    }),
                    singleLine = true
                )
                // The count comes from Codigo.digitos, not from the raw text length, and it is
                // hidden when that is zero.
                val qtd = Codigo.digitos(texto).length
                if (qtd > 0) {
                    Text("$qtd números", color = Cor.texto2, style = MaterialTheme.typography.bodySmall)
                }
                // The error stays until the next edit or the next search attempt.
                erro?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Cor.erro) }
            }
        }
    )
}
