package br.com.calvenex.caixa.data

import android.content.Context
import java.util.UUID

/** Preferências locais do app. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("caixa", Context.MODE_PRIVATE)

    /** Identificador estável *por aparelho*; gerado uma vez e reutilizado. */
    val deviceId: String
        get() {
            val cur = sp.getString("device_id", null)
            if (!cur.isNullOrBlank()) return cur
            val novo = UUID.randomUUID().toString()
            sp.edit().putString("device_id", novo).apply()
            return novo
        }

    var baseUrl: String
        get() = sp.getString("base_url", null)?.takeIf { it.isNotBlank() } ?: Regras.SERVIDOR_PADRAO
        set(value) { sp.edit().putString("base_url", value.trim().trimEnd(*charArrayOf())).apply() }

    var token: String?
        get() = sp.getString("token", null)
        set(value) { sp.edit().putString("token", value).apply() }

    var usuarioNome: String
        get() = sp.getString("usuario_nome", "") ?: ""
        set(value) { sp.edit().putString("usuario_nome", value).apply() }

    /** Último login usado. */
    var ultimoLogin: String
        get() = sp.getString("ultimo_login", "") ?: ""
        set(value) { sp.edit().putString("ultimo_login", value).apply() }

    /** Último erro registrado (até 4000 caracteres), gravado de forma síncrona. */
    var ultimoErro: String
        get() = sp.getString("ultimo_erro", "") ?: ""
        set(value) { sp.edit().putString("ultimo_erro", value.take(4000)).commit() }

    // --- atualização automática ---
    /** Epoch ms da última verificação automática. */
    var updUltimaAuto: Long
        get() = sp.getLong("upd_ultima_auto", 0L)
        set(value) { sp.edit().putLong("upd_ultima_auto", value).apply() }

    /** Última versão já avisada. */
    var updAvisadoCodigo: Int
        get() = sp.getInt("upd_avisado_codigo", 0)
        set(value) { sp.edit().putInt("upd_avisado_codigo", value).apply() }

    /** O usuário dispensou o convite de atualização. */
    var updConviteDispensado: Boolean
        get() = sp.getBoolean("upd_convite_dispensado", false)
        set(value) { sp.edit().putBoolean("upd_convite_dispensado", value).apply() }

    // --- Biometria ---
    /** Dados da sessão salvos para o login por biometria. */
    var bioDados: String?
        get() = sp.getString("bio_dados", null)
        set(value) { sp.edit().putString("bio_dados", value).apply() }

    /** Login associado à sessão salva. */
    var bioLogin: String?
        get() = sp.getString("bio_login", null)
        set(value) { sp.edit().putString("bio_login", value).apply() }

    fun sair() {
        sp.edit().remove("token").remove("usuario_nome").apply()
    }
}
