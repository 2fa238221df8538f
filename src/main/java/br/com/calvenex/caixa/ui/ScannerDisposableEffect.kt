package br.com.calvenex.caixa.ui

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

class ScannerDisposableEffect(
    private val context: Context,
    private val owner: LifecycleOwner,
    private val view: PreviewView,
    private val state: State<*>,
    private val mutableState: MutableState<*>,
    private val otherState: State<*>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Runs when the effect enters composition. The returned result's dispose runs when it leaves
     * composition or its keys change. Scope goes last to configurarScanner.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return configurarScanner(
            context,
            owner,
            view,
            state,
            mutableState,
            otherState,
            scope
        )
    }

}
