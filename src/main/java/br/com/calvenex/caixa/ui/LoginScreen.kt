/*
 * Renders the sign-in screen and runs two ways in: a typed username and password, or a password
 * stored behind a fingerprint or face check. Both ways end in fazerLogin, which starts a coroutine
 * to call Graph.requisitarLogin through Graph.seguro and writes the token, display name and last
 * login to Graph.prefs. After that it either finishes through concluir or first shows a dialog
 * offering to save the password for biometric use. The buttons and dialogs all read and write the
 * same remembered state: carregando, erro, bioSalvo, oferta and confirmarEsquecer. ServidorDialog
 * edits the API base URL and accepts only what Regras.normalizarServidor returns.
 */
package br.com.calvenex.caixa.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.calvenex.caixa.Graph
import br.com.calvenex.caixa.amigavel
import br.com.calvenex.caixa.data.ApiException
import br.com.calvenex.caixa.data.Regras
import br.com.calvenex.caixa.seguranca.Biometria
import br.com.calvenex.caixa.seguranca.acharActivity
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onEntrou: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Prefill com o último login usado
    var usuario by remember { mutableStateOf(Graph.prefs.ultimoLogin) }
    // The password starts empty and is cleared again after a successful login, so it does not stay
    // in the field once the user is in.
    var senha by remember { mutableStateOf("") }
    var verSenha by remember { mutableStateOf(false) }
    // While carregando is true, entrar and entrarBio return at once and both buttons are disabled,
    // so a second request cannot start before the first one ends.
    var carregando by remember { mutableStateOf(false) }
    // A null erro hides the error box; editing either field sets it back to null.
    var erro by remember { mutableStateOf<String?>(null) }

    // Configuração da URL
    var baseUrl by remember { mutableStateOf(Graph.prefs.baseUrl) }
    var mostrarServidor by remember { mutableStateOf(false) }

    // Biometria (digital / rosto): só ativa se o aparelho suportar e já
    // houver uma senha salva.
    val bioDisponivel = remember { Biometria.disponivel(context) }
    // bioSalvo is computed once, at first composition. After that it changes only through this
    // screen: saving after the offer, confirming forget, a 401 on a biometric login, or a prompt
    // error that erased the saved entry. The biometric button appears only while it is true.
    var bioSalvo by remember { mutableStateOf(bioDisponivel && Biometria.temSalvo()) }
    // Após um login por senha bem-sucedido, oferecemos salvar a senha para a
    // próxima vez usar só a digital/rosto.
    var oferta by remember { mutableStateOf<Pair<String, String>?>(null) }
    // confirmarEsquecer opens the confirmation dialog before the saved password is erased.
    var confirmarEsquecer by remember { mutableStateOf(false) }

    /** Concluiu o login (vindo de senha ou da biometria): libera o app. */
    fun concluir() {
        Graph.logado.value = true
        onEntrou()
    }

    /** Autentica contra a API Ética. Em caso de sucesso por senha, oferece salvar
     *  a senha para os próximos logins com digital/rosto. */
    fun fazerLogin(login: String, senhaDigitada: String, viaBio: Boolean) {
        // Both flags are set before the coroutine starts, so the buttons show "Entrando…" at once
        // and an old error disappears.
        carregando = true
        erro = null
        scope.launch {
            // r is handled below with onSuccess and onFailure, so any failure from the request
            // comes back as a value rather than escaping the coroutine.
            val r = Graph.seguro { Graph.requisitarLogin(login, senhaDigitada) }
            // carregando is reset before the outcome is checked, so the buttons are enabled again
            // after either success or failure.
            carregando = false
            r.onSuccess {
                Graph.prefs.token = it.token
                // If the server returns a blank user name, the login is shown instead,
                // upper-cased; for example, "maria" becomes "MARIA".
                Graph.prefs.usuarioNome = it.usuario.ifBlank { login.uppercase() }
                Graph.prefs.ultimoLogin = login
                senha = ""
                // The save offer is never made for a biometric login. For a password login,
                // Regras.deveOferecerBiometria decides from availability, the currently saved
                // login and this login. When the offer is made, concluir waits until the dialog is
                // answered.
                if (!viaBio && Regras.deveOferecerBiometria(bioDisponivel, Biometria.loginSalvo(), login)) {
                    oferta = login to senhaDigitada
                } else {
                    concluir()
                }
            }.onFailure {
                if (viaBio) {
                    // Senha salva recusada (401): limpa o salvo para não
                    // ficar preso numa senha antiga.
                    if (it is ApiException && it.code == 401) {
                        Biometria.esquecer()
                        bioSalvo = false
                        erro = "A senha salva não vale mais. Digite usuário e senha de novo."
                    } else {
                        erro = it.amigavel()
                    }
                } else {
                    erro = it.amigavel()
                }
            }
        }
    }

    fun entrar() {
        if (carregando) return
        // The blank check uses the raw values. The username is trimmed before sending, while the
        // password is sent exactly as typed, spaces included.
        if (usuario.isBlank() || senha.isBlank()) {
            erro = "Informe usuário e senha da Ética."
            return
        }
        fazerLogin(usuario.trim(), senha, viaBio = false)
    }

    /** Abre a leitura de digital/rosto e, se aprovado, faz o login com a senha salva. */
    fun entrarBio() {
        if (carregando) return
        // Biometria.ler needs an activity. If none can be found from the context, an error is
        // shown instead of a prompt.
        val activity = context.acharActivity()
        if (activity == null) {
            erro = "Não consegui abrir a digital/rosto."
            return
        }
        // The old error is cleared before the prompt opens, so only the outcome of this attempt is
        // shown.
        erro = null
        // On success the user field shows the saved login and the login runs with viaBio = true.
        // On failure, apagarSalvo (the saved password was erased) hides the biometric button.
        Biometria.ler(
            activity,
            onOk = { login, senhaSalva ->
                usuario = login
                fazerLogin(login, senhaSalva, viaBio = true)
            },
            onErro = { msg, apagarSalvo ->
                if (apagarSalvo) bioSalvo = false
                if (msg != null) erro = msg
            }
        )
    }

    // System-bar and keyboard padding plus vertical scrolling keep the fields and buttons
    // reachable while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(16.dp))
        Logo(140)
        Spacer(Modifier.height(8.dp))
        Text("Prime Caixa", color = Cor.verde, style = MaterialTheme.typography.headlineMedium)
        Text("Financeiro · liberação de material", color = Cor.texto2)
        Spacer(Modifier.height(28.dp))

        // ---- Digital / rosto (só quando há uma senha salva) ----
        if (bioSalvo) {
            // The button is disabled and its label changes while any login is running, whether it
            // came from a password or biometrics.
            BotaoGrande(
                texto = if (carregando) "Entrando…" else "Entrar com digital ou rosto",
                onClick = { entrarBio() },
                modifier = Modifier.fillMaxWidth(),
                icone = Icons.Filled.Lock,
                cor = Cor.ciano,
                enabled = !carregando
            )
            // Shows which login the saved password belongs to, or nothing when loginSalvo returns
            // null.
            Text(
                "Acesso salvo: ${Biometria.loginSalvo() ?: ""}",
                color = Cor.texto2,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = { confirmarEsquecer = true }) { Text("Esquecer senha salva") }
            Spacer(Modifier.height(12.dp))
            Text("ou digite usuário e senha", color = Cor.texto2)
            Spacer(Modifier.height(8.dp))
        }

        // The username is typed in capitals without autocorrect, and the keyboard's Next action
        // moves on to the password.
        OutlinedTextField(
            value = usuario,
            onValueChange = { usuario = it; erro = null },
            label = { Text("Usuário") },
            leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrect = false,
                imeAction = ImeAction.Next
            )
        )
        Spacer(Modifier.height(12.dp))
        // The keyboard's Done action calls entrar, the same path as the Entrar button.
        OutlinedTextField(
            value = senha,
            onValueChange = { senha = it; erro = null },
            label = { Text("Senha") },
            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge,
            visualTransformation = if (verSenha) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { entrar() }),
            trailingIcon = {
                TextButton(onClick = { verSenha = !verSenha }) {
                    // Switches between masked and plain display of the password; the value itself
                    // is unchanged.
                    Text(if (verSenha) "Ocultar" else "Ver")
                }
            }
        )

        // The error box and its spacer appear only while erro is not null.
        erro?.let {
            Spacer(Modifier.height(12.dp))
            CaixaErro(it)
        }

        Spacer(Modifier.height(20.dp))
        BotaoGrande(
            texto = if (carregando) "Entrando…" else "Entrar",
            onClick = { entrar() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !carregando
        )

        Spacer(Modifier.height(24.dp))
        Text("Funciona só no Wi-Fi da empresa.", color = Cor.texto2, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)

        // Link discreto para configurar a URL da API
        TextButton(onClick = { mostrarServidor = true }) {
            Text("Servidor: $baseUrl", style = MaterialTheme.typography.bodySmall)
        }
        // Wrapped in remember so the package lookup runs once while this screen stays composed,
        // not on every recomposition.
        Text("v${remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }}", color = Cor.texto2, style = MaterialTheme.typography.bodySmall)
    }

    // ---- Diálogo: configurar servidor da API ----
    if (mostrarServidor) {
        // After saving, baseUrl is read back from prefs, so the label shows the value prefs
        // actually hold.
        ServidorDialog(
            atual = baseUrl,
            onSalvar = { novo ->
                Graph.prefs.baseUrl = novo
                baseUrl = Graph.prefs.baseUrl
                mostrarServidor = false
            },
            onFechar = { mostrarServidor = false }
        )
    }

    // ---- Diálogo: oferecer lembrar a senha neste aparelho ----
    oferta?.let { (loginSalvar, senhaSalvar) ->
        AlertDialog(
            onDismissRequest = { /* escolha explícita do usuário */ },
            title = { Text("Entrar mais rápido?") },
            text = {
                Text("Quer salvar a senha neste aparelho e entrar só com a digital ou rosto nas próximas vezes?")
            },
            confirmButton = {
                TextButton(onClick = {
                    val act = context.acharActivity()
                    if (act == null) {
                        // With no activity the password is not saved, and the login still
                        // completes. Closing the dialog by tapping outside does nothing, so one of
                        // the two buttons must be chosen.
                        oferta = null; concluir()
                    } else {
                        // In the callback the offer closes, any message is shown as a toast, and
                        // bioSalvo turns on only when ok is true. The login completes whether or
                        // not the save worked.
                        Biometria.salvar(act, loginSalvar, senhaSalvar) { ok, msg ->
                            oferta = null
                            if (msg != null) Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            if (ok) bioSalvo = true
                            concluir()
                        }
                    }
                }) { Text("Sim, lembrar") }
            },
            dismissButton = {
                TextButton(onClick = { oferta = null; concluir() }) { Text("Agora não") }
            },
            containerColor = Cor.superficie
        )
    }

    // ---- Diálogo: confirmar esquecer a senha salva ----
    if (confirmarEsquecer) {
        // Confirming erases the saved entry and hides the biometric button. Cancelling only closes
        // the dialog.
        Confirmar(
            titulo = "Esquecer senha salva?",
            texto = "A entrada com digital ou rosto será desligada neste aparelho. " +
                "Depois é só entrar com a senha e salvar de novo.",
            confirmar = "Esquecer",
            onOk = {
                Biometria.esquecer(); bioSalvo = false; confirmarEsquecer = false
            },
            onCancelar = { confirmarEsquecer = false },
            cor = Cor.erro
        )
    }
}

/** Diálogo para trocar a URL do servidor.
 *  Mostra o padrão e só salva endereços aceitos por Regras.normalizarServidor. */
@Composable
fun ServidorDialog(atual: String, onSalvar: (String) -> Unit, onFechar: () -> Unit) {
    // The field starts from the current URL and keeps edits across recompositions; any edit clears
    // the error.
    var texto by remember { mutableStateOf(atual) }
    var erro by remember { mutableStateOf<String?>(null) }
    // "Usar padrão" only fills the field with Regras.SERVIDOR_PADRAO. Nothing is stored until
    // Salvar passes validation.
    AlertDialog(
        onDismissRequest = onFechar,
        title = { Text("Servidor da API") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("Padrão: http://192.168.10.109:5080", color = Cor.texto2, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = texto,
                    onValueChange = { texto = it; erro = null },
                    label = { Text("Endereço") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, autoCorrect = false)
                )
                erro?.let { Spacer(Modifier.height(6.dp)); Text(it, color = Cor.erro) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val normalizado = Regras.normalizarServidor(texto)
                if (normalizado == null) {
                    // A null result from normalizarServidor means the address was rejected. The
                    // dialog stays open and shows this message.
                    erro = "Endereço inválido. Use http://192.168.10.109:5080 (rede interna) ou um endereço https://."
                } else {
                    // The normalized form is passed on, not the raw text typed in the field.
                    onSalvar(normalizado)
                }
            }) { Text("Salvar") }
        },
        dismissButton = {
            Row2Botoes(
                { texto = Regras.SERVIDOR_PADRAO; erro = null },
                "Usar padrão",
                onFechar,
                "Cancelar"
            )
        },
        containerColor = Cor.superficie
    )
}

/** Dois botões de texto lado a lado. */
@Composable
private fun Row2Botoes(onEsquerdo: () -> Unit, textoEsquerdo: String, onDireito: () -> Unit, textoDireito: String) {
    // The dismissButton slot takes a single composable, so the Row lets two buttons sit side by
    // side in it.
    Row {
        TextButton(onClick = onEsquerdo) { Text(textoEsquerdo) }
        TextButton(onClick = onDireito) { Text(textoDireito) }
    }
}
