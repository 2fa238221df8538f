package br.com.calvenex.caixa.ui

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService

import kotlin.jvm.internal.Ref

class ScannerDisposeResult(
    private val ativo: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val executor: ExecutorService,
    private val camera: MutableState<Camera?>,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val scanner: BarcodeScanner
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared first, so work still running sees the scanner as inactive before its resources
        // are released.
        ativo.element = false
        setCamera(
            camera,
            null
        )
        // Each step is wrapped so that a failure here cannot skip closing the scanner or shutting
        // down the executor.
        runCatching { provider.element?.unbindAll() }
        runCatching { scanner.close() }
        // Queued tasks may still finish, but no new ones are accepted.
        executor.shutdown()
    }

}
