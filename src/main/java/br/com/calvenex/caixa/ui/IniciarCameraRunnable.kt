package br.com.calvenex.caixa.ui

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/**
 * ativo and provider are shared Refs, so a dispose that clears ativo or changes provider before
 * this runs can be seen by iniciarCamera.
 */
class IniciarCameraRunnable(
    private val ativo: Ref.BooleanRef,
    private val future: ListenableFuture<*>,
    private val provider: Ref.ObjectRef<*>,
    private val executor: ExecutorService,
    private val owner: LifecycleOwner,
    private val view: PreviewView,
    private val scanner: BarcodeScanner,
    private val processando: AtomicBoolean,
    private val state: State<*>,
    private val mutableState: MutableState<*>,
    private val scope: DisposableEffectScope,
    private val otherState: State<*>
) : Runnable {
    /**
     * Forwards every captured value to iniciarCamera unchanged and in constructor order.
     */
    override fun run() {
        iniciarCamera(
            ativo,
            future,
            provider,
            executor,
            owner,
            view,
            scanner,
            processando,
            state,
            mutableState,
            scope,
            otherState
        )
    }

}
