/*
 * Saves a login and password so the user can sign in with biometrics or the screen lock, encrypted
 * under an AES-GCM key in the Android Keystore. salvar gets or creates the key, shows the system
 * prompt with an encrypting Cipher, and on success stores "iv:ciphertext" in Base64 plus the login
 * in Graph.prefs. ler splits that value, sets up a decrypting Cipher with the stored IV, shows the
 * prompt and returns the decoded credentials. The Keystore entry and the two prefs fields are
 * shared state, and failures to find, open or decrypt them wipe all three through esquecer.
 * Results come back through callbacks, either at once when setup fails or after the prompt closes.
 */
package br.com.calvenex.caixa.seguranca

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import br.com.calvenex.caixa.Graph
import br.com.calvenex.caixa.data.Regras

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Entrada por digital/rosto. A senha NUNCA é guardada em claro: é cifrada
 * com uma chave do Keystore que exige autenticação do usuário a cada uso e
 * é invalidada se uma nova digital for cadastrada depois.
 *
 * Aparelho sem biometria (ou que perdeu o cadastro): não oferece entrada por
 * biometria — o login cai na senha.
 */
object Biometria {

    private const val TAG = "CaixaBio"
    /**
     * Shared by novaChave, chaveExistente and esquecer, so renaming it leaves keys saved under the
     * old alias unreachable.
     */
    private const val ALIAS = "caixa_login_bio_v1"

    /**
     * Device credential is added only on API 30+, the same versions where novaChave lets the key
     * accept it, so the prompt and the key agree on what unlocks it.
     */
    private fun autenticadores(): Int =
        if (Build.VERSION.SDK_INT >= 30)
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        else BiometricManager.Authenticators.BIOMETRIC_STRONG

    /** O aparelho oferece entrada por biometria? */
    fun disponivel(ctx: Context): Boolean {
        // Only strong biometrics count here, even where the prompt would also accept the screen
        // lock. Any exception from BiometricManager is treated as unavailable.
        if (Build.VERSION.SDK_INT < Regras.SDK_MIN_BIOMETRIA) return false
        return runCatching {
            BiometricManager.from(ctx).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            ) == BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
    }

    /** Já existe uma senha salva para entrada por biometria? */
    fun temSalvo(): Boolean =
        !Graph.prefs.bioDados.isNullOrBlank() && !Graph.prefs.bioLogin.isNullOrBlank()

    /** O login salvo, se houver. */
    fun loginSalvo(): String? = if (temSalvo()) Graph.prefs.bioLogin else null

    /** Apaga a senha salva e a chave do aparelho. */
    fun esquecer() {
        Graph.prefs.bioDados = null
        Graph.prefs.bioLogin = null
        // A failure to delete the key is ignored, so the prefs are cleared even if the Keystore
        // cannot be reached.
        runCatching { keystore().deleteEntry(ALIAS) }
    }

    /**
     * AndroidKeyStore must be loaded with a null parameter before entries can be read or deleted.
     */
    private fun keystore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun novaChave(): SecretKey {
        // Removing the old entry first lets a fresh key take the same alias after the old one was
        // invalidated.
        runCatching { keystore().deleteEntry(ALIAS) }
        // Every use of the key needs user authentication. Enrolling a new biometric destroys the
        // key, which later shows up as KeyPermanentlyInvalidatedException.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        if (Build.VERSION.SDK_INT >= 30) {
            // A timeout of 0 means each encrypt or decrypt needs its own authentication, which the
            // prompt supplies through the CryptoObject.
            spec.setUserAuthenticationParameters(
                0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(spec.build())
        return gen.generateKey()
    }

    /**
     * Returns null when the alias is absent. Callers turn that into
     * KeyPermanentlyInvalidatedException, so a missing key and an invalidated key take the same
     * path.
     */
    private fun chaveExistente(): SecretKey? =
        keystore().getKey(ALIAS, null) as? SecretKey

    /**
     * Builds "AES/GCM/NoPadding"; each flow needs a fresh instance because the prompt unlocks that
     * specific Cipher.
     */
    private fun cifra(): Cipher =
        Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
            KeyProperties.BLOCK_MODE_GCM + "/" + KeyProperties.ENCRYPTION_PADDING_NONE)

    private fun prompt(
        act: FragmentActivity,
        titulo: String,
        subtitulo: String,
        cipher: Cipher,
        onOk: (Cipher) -> Unit,
        onErro: (String?) -> Unit
    ) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(titulo)
            .setSubtitle(subtitulo)
            .setAllowedAuthenticators(autenticadores())
        // A negative button is needed when device credential is not allowed. On 30+ it is left
        // out, because the builder rejects it together with DEVICE_CREDENTIAL.
        if (Build.VERSION.SDK_INT < 30) {
            info.setNegativeButtonText("Digitar senha")
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The Cipher returned here is the one unlocked by authentication. Without it there
                // is nothing to encrypt or decrypt with.
                val c = result.cryptoObject?.cipher
                if (c == null) onErro("Não consegui usar a digital/rosto. Digite a senha.")
                else onOk(c)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // User cancellations report null so callers can return to the password field
                // without showing a message.
                val cancelou = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                onErro(if (cancelou) null else errString.toString())
            }
            // onAuthenticationFailed: digital não reconhecida — o sistema
            // mostra e ainda cabe outra tentativa; não encerra nada aqui.
        }
        // Callbacks run on the main thread, so callers may touch the UI directly.
        BiometricPrompt(act, ContextCompat.getMainExecutor(act), callback)
            .authenticate(info.build(), BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * Salva o acesso no aparelho. [onFim] devolve (salvou, mensagem).
     */
    fun salvar(
        act: FragmentActivity,
        login: String,
        senha: String,
        onFim: (Boolean, String?) -> Unit
    ) {
        val cipher: Cipher
        try {
            cipher = try {
                // A missing key is handled like an invalidated one, so a new key is generated.
                val ch = chaveExistente() ?: throw KeyPermanentlyInvalidatedException()
                cifra().apply { init(Cipher.ENCRYPT_MODE, ch) }
            } catch (_: KeyPermanentlyInvalidatedException) {
                // Data saved under the old key can no longer be decrypted, so it is dropped before
                // the new key is made.
                Graph.prefs.bioDados = null
                Graph.prefs.bioLogin = null
                cifra().apply { init(Cipher.ENCRYPT_MODE, novaChave()) }
            }
        } catch (e: Exception) {
            // Only the exception class is logged, so nothing about the credentials reaches the
            // log.
            Log.w(TAG, "chave: ${e.javaClass.simpleName}")
            onFim(false, "Este aparelho não permitiu salvar com digital/rosto.")
            return
        }
        prompt(
            act,
            "Entrar com digital ou rosto",
            "Confirme para salvar o acesso neste aparelho",
            cipher,
            onOk = { c ->
                val pacote = Regras.codificarCredenciais(login, senha)
                try {
                    val encoded = c.doFinal(pacote)
                    // The IV is read after doFinal and stored in front of the ciphertext. The GCM
                    // tag is appended to the ciphertext.
                    Graph.prefs.bioDados =
                        Base64.encodeToString(c.iv, Base64.NO_WRAP) + ":" +
                        Base64.encodeToString(encoded, Base64.NO_WRAP)
                    Graph.prefs.bioLogin = login
                    onFim(true, "Pronto. Da próxima vez entre com digital ou rosto.")
                } catch (e: Exception) {
                    Log.w(TAG, "cifrar: ${e.javaClass.simpleName}")
                    // A failed encryption wipes the key and prefs, so no half-written state is
                    // left.
                    esquecer()
                    onFim(false, "Não consegui salvar. Continue entrando com a senha.")
                } finally {
                    // Zeroes the encoded credentials whether or not encryption succeeded.
                    pacote.fill(0)
                }
            },
            onErro = { msg -> onFim(false, msg) }
        )
    }

    /**
     * Lê a senha salva (decifra após o usuário provar a identidade) e a
     * devolve em [onOk] como (login, senha).
     * [onErro] para envio à senha manual; marca `apagarSalvo` quando a senha
     * salva foi apagada (sem dados, chave inválida ou falha ao decifrar).
     */
    fun ler(
        act: FragmentActivity,
        onOk: (login: String, senha: String) -> Unit,
        onErro: (msg: String?, apagarSalvo: Boolean) -> Unit
    ) {
        val partes = Graph.prefs.bioDados?.split(':')
        // Standard Base64 has no ':', so a valid value splits into exactly two parts.
        if (partes == null || partes.size != 2) {
            esquecer()
            onErro("Nenhuma senha salva. Digite usuário e senha.", true)
            return
        }
        val cipher: Cipher
        try {
            val iv = Base64.decode(partes[0], Base64.NO_WRAP)
            val chave = chaveExistente() ?: throw KeyPermanentlyInvalidatedException()
            // Uses the IV saved by salvar and a 128-bit tag length.
            cipher = cifra().apply { init(Cipher.DECRYPT_MODE, chave, GCMParameterSpec(128, iv)) }
        } catch (_: KeyPermanentlyInvalidatedException) {
            // Runs when the key is missing or a new enrollment invalidated it. The saved data is
            // erased and the caller is told to use the password.
            esquecer()
            onErro(
                "As digitais ou o rosto do aparelho mudaram. Digite usuário e senha de novo.",
                true
            )
            return
        } catch (e: Exception) {
            Log.w(TAG, "abrir: ${e.javaClass.simpleName}")
            esquecer()
            onErro("Não consegui abrir a senha salva. Digite usuário e senha de novo.", true)
            return
        }
        prompt(
            act,
            "Entrar no Prime Caixa",
            "Use sua digital, rosto ou bloqueio de tela",
            cipher,
            onOk = { c ->
                var entrada: ByteArray? = null
                try {
                    // GCM checks the tag here, so altered or truncated data throws and falls into
                    // the wipe below.
                    entrada = c.doFinal(Base64.decode(partes[1], Base64.NO_WRAP))
                    // A null result means the decrypted bytes did not decode into a login and
                    // password, and the saved data is erased.
                    val credenciais = Regras.decodificarCredenciais(entrada)
                    if (credenciais == null) {
                        esquecer()
                        onErro("A senha salva está inválida. Digite usuário e senha de novo.", true)
                    } else {
                        onOk(credenciais.first, credenciais.second)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "decifrar: ${e.javaClass.simpleName}")
                    esquecer()
                    onErro("Não consegui abrir a senha salva. Digite usuário e senha de novo.", true)
                } finally {
                    // Decrypted bytes are zeroed even when decoding or the callback throws.
                    entrada?.fill(0)
                }
            },
            onErro = { msg -> onErro(msg, false) }
        )
    }
}

/** Acha a Activity dona do contexto (os prompts de biometria precisam dela). */
fun Context.acharActivity(): FragmentActivity? {
    var c = this
    // Follows baseContext through nested wrappers until it reaches a FragmentActivity. Returns
    // null if the chain ends first, for example on an application context.
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}
