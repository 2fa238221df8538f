package br.com.calvenex.caixa.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Keyboard action for the login field; passes the captured states, scope, flag and callback, with
 * the keyboard scope, to onLoginAction in this order.
 */
internal class LoginActionHandler(
  private val state0: MutableState<*>,
  private val state1: MutableState<*>,
  private val state2: MutableState<*>,
  private val state3: MutableState<*>,
  private val scope: CoroutineScope,
  private val flag: Boolean,
  private val state4: MutableState<*>,
  private val action: () -> Unit,
  private val state5: MutableState<*>,
) : (KeyboardActionScope) -> Unit {
  override fun invoke(keyboardScope: KeyboardActionScope) {
    onLoginAction(state0, state1, state2, state3, scope, flag, state4, action, state5, keyboardScope)
  }
}
