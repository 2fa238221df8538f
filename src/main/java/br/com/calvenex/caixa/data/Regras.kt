package br.com.calvenex.caixa.data

import java.net.URI
import java.util.Locale

/** Regras puras do app, sem dependência de Android. */
object Regras {
    /** Oferece a biometria quando está disponível e o login ainda não é o que já foi salvo. */
    fun deveOferecerBiometria(disponivel: Boolean, loginSalvo: String?, login: String): Boolean =
        disponivel && login.isNotBlank() && !loginSalvo.equals(login, ignoreCase = true)

    /** Codifica login+senha num blob único: tamanho do login (4 bytes), login, senha. */
    fun codificarCredenciais(login: String, senha: String): ByteArray {
        val l = login.toByteArray(Charsets.UTF_8)
        val s = senha.toByteArray(Charsets.UTF_8)
        val out = ByteArray(4 + l.size + s.size)
        val buf = java.nio.ByteBuffer.wrap(out)
        buf.putInt(l.size).put(l).put(s)
        s.fill(0)
        return out
    }

    /** Devolve null se o blob não fizer sentido. */
    fun decodificarCredenciais(b: ByteArray): Pair<String, String>? {
        if (b.size < 4) return null
        val li = java.nio.ByteBuffer.wrap(b).int
        if (li <= 0 || li > b.size - 4) return null
        val login = String(b, 4, li, Charsets.UTF_8)
        val senha = String(b, 4 + li, b.size - 4 - li, Charsets.UTF_8)
        if (login.isBlank() || senha.isEmpty()) return null
        return login to senha
    }

    /** Só aceita versão mais nova que a atual, com URL e sha256 no formato esperado. */
    fun versaoInstalavel(v: VersaoInfo?, atual: Int): Boolean {
        if (v == null) return false
        if (v.codigo <= atual || v.url.isBlank()) return false
        if (!v.sha256.lowercase(Locale.ROOT).matches(SHA256)) return false
        return true
    }

    const val SERVIDOR_PADRAO = "http://192.168.10.109:5080"
    const val PREFIXO_API = ""
    const val SDK_MIN_BIOMETRIA = 29

    /** Intervalo mínimo entre tentativas de instalação automática (30 min). */
    const val AUTO_INTERVALO_MS = 30L * 60_000L

    private val SHA256 = Regex("[0-9a-f]{64}")

    fun precisaAtualizar(minimo: Int, atual: Int): Boolean = minimo > 0 && atual < minimo

    /**
     * Só instala sozinho a partir da API 31, com permissão de instalar, fora do primeiro plano e
     * respeitando o intervalo entre tentativas.
     */
    fun podeAutoInstalar(
        sdk: Int,
        podeInstalar: Boolean,
        emPrimeiroPlano: Boolean,
        agora: Long,
        ultimaTentativa: Long,
    ): Boolean {
        if (sdk < 31 || !podeInstalar || emPrimeiroPlano) return false
        return ultimaTentativa <= 0L || agora < ultimaTentativa || agora - ultimaTentativa >= AUTO_INTERVALO_MS
    }

    /** Texto para os códigos de status do PackageInstaller; o desconhecido mostra o código. */
    fun textoFalhaInstalacao(status: Int): String = when (status) {
        2 -> "O Android bloqueou a instalação. Permita atualizações automáticas e tente de novo."
        3 -> "Instalação cancelada. Toque em \"Tentar de novo\"."
        4 -> "O arquivo de atualização é inválido. Tente de novo."
        5 -> "Conflito com o app instalado. Tente de novo."
        6 -> "Sem espaço no aparelho para instalar a atualização."
        7 -> "Atualização incompatível com este aparelho."
        8 -> "Instalação expirou. Tente de novo."
        else -> "Instalação não concluída ($status). Tente de novo."
    }

    /** Motivo para recusar o APK baixado, ou null se ele pode ser instalado. */
    fun motivoRecusaApk(
        pacote: String?,
        versaoApk: Long,
        pacoteEsperado: String,
        versaoAtual: Long,
        certsApk: Set<String>,
        certsAtuais: Set<String>,
    ): String? = when {
        pacote != pacoteEsperado -> "O arquivo baixado não é o Prime Caixa."
        versaoApk <= versaoAtual -> "O arquivo baixado não é mais novo que a versão instalada."
        certsApk.isEmpty() || certsAtuais.isEmpty() -> "Não consegui conferir a assinatura do arquivo."
        certsApk != certsAtuais -> "Assinatura do arquivo não confere com a do app instalado."
        else -> null
    }

    /** Normaliza o endereço digitado; null se não for um servidor aceito. */
    fun normalizarServidor(texto: String?): String? {
        val s = (texto ?: "").trim()
        if (s.isEmpty()) return null
        var url = (if (!s.contains("://")) "http://$s" else s).trimEnd(*charArrayOf())
        if (url.lowercase(Locale.ROOT).endsWith(PREFIXO_API)) url = url.dropLast(PREFIXO_API.length).trimEnd(*charArrayOf())
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val esquema = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (uri.userInfo != null || !uri.query.isNullOrEmpty() || !uri.fragment.isNullOrEmpty()) return null
        if (!uri.path.isNullOrEmpty()) return null
        // http só é aceito para os hosts liberados
        return if (esquema == "https" || (esquema == "http" && host in HOSTS_HTTP)) url else null
    }

    /** Pedidos aptos primeiro, mantendo a ordem dentro de cada parte. */
    fun aptosPrimeiro(p: List<Pedido>): List<Pedido> = p.filter { it.apto } + p.filter { !it.apto }

    fun totalAptos(grupos: List<Grupo>): Int = grupos.sumOf { g -> g.pedidos.count { it.apto } }

    fun textoSucesso(r: LiberarResult, pedidoEscolhido: Pedido): String {
        val pedido = r.pedido ?: pedidoEscolhido
        val numero = pedido.pedido ?: pedidoEscolhido.pedido
        val org = pedido.org.ifBlank { pedidoEscolhido.org }
        val sufixo = if (org.isNotBlank()) " ($org)" else ""
        val titulo = if (numero != null) "Pedido $numero" else "Pedido"
        return if (r.resultado == "liberado") {
            "$titulo liberado na Ética$sufixo"
        } else {
            r.msg.ifBlank { "$titulo já estava liberado na Ética." }.trimEnd(*charArrayOf()) + sufixo + "."
        }
    }

    /** Resolve [url] contra [base] e só a devolve se ficar no mesmo esquema, host e porta. */
    fun urlDownloadPermitida(url: String, base: String): String? {
        fun porta(esquema: String, p: Int): Int = if (p == -1) (if (esquema == "https") 443 else 80) else p

        val b = runCatching { URI(base.trim()) }.getOrNull() ?: return null
        val esquema = b.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = b.host?.lowercase(Locale.ROOT) ?: return null
        if (esquema != "https" && esquema != "http") return null
        val u = runCatching { b.resolve(url.trim()) }.getOrNull() ?: return null
        val esquemaUrl = u.scheme?.lowercase(Locale.ROOT) ?: return null
        val hostUrl = u.host?.lowercase(Locale.ROOT) ?: return null
        if (esquemaUrl != esquema || hostUrl != host || porta(esquemaUrl, u.port) != porta(esquema, b.port)) return null
        if (u.userInfo != null) return null
        return u.toString()
    }

    /** Hosts em que se aceita servidor por http. */
    val HOSTS_HTTP = setOf(URI(SERVIDOR_PADRAO).host, "servidor-loja.example")
}
