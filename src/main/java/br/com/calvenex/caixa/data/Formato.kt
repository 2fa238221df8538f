/*
 * Formats values as display text in Brazilian style: money with dot thousands and comma cents,
 * dates as day/month/year, booleans, result codes and NF lists. Timestamps go through instante,
 * which tries three ISO formats, and dataHoraSP shows the result in the São Paulo zone. Missing or
 * blank input shows a dash.
 */
package br.com.calvenex.caixa.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.roundToLong

object Formato {
    val SP: ZoneId = ZoneId.of("America/Sao_Paulo")
    private val DATA: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    private val DATA_HORA: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    /** R$ 1.234,56 */
    fun dinheiro(v: Double?): String {
        if (v == null || !v.isFinite()) return "—"
        // Rounds to whole cents once, so reais and cents come from one integer: 1234.5 gives c =
        // 123450, reais "1234", cents "50".
        val c = (kotlin.math.abs(v) * 100).roundToLong()
        val reais = (c / 100).toString()
        val cents = (c % 100).toString().padStart(2, '0')
        // Groups digits in threes from the right: "1234" reversed is "4321", chunked "432","1",
        // joined and reversed "1.234".
        val inteira = reais.reversed().chunked(3).joinToString(".").reversed()
        // No minus sign when the value rounds to zero cents, so -0.004 shows "R$ 0,00".
        return (if (v < 0 && c > 0) "-" else "") + "R$ $inteira,$cents"
    }

    /** Aceita instante ISO, data-hora com offset ou data-hora local (tratada como UTC). */
    fun instante(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        val s = iso.trim()
        // Tries each format in turn; null when none parses.
        return runCatching { Instant.parse(s) }.getOrElse {
            runCatching { OffsetDateTime.parse(s).toInstant() }.getOrElse {
                runCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }.getOrNull()
            }
        }
    }

    fun dataHoraSP(iso: String?, zona: ZoneId = SP): String {
        // Text that cannot be parsed is shown unchanged.
        val inst = instante(iso) ?: return if (iso.isNullOrBlank()) "—" else iso
        return DATA_HORA.format(inst.atZone(zona))
    }

    fun data(iso: String?): String {
        if (iso.isNullOrBlank()) return "—"
        val s = iso.trim()
        // Reads only the first ten characters, so a full timestamp shows its date; on failure the
        // trimmed text is returned.
        return runCatching { DATA.format(LocalDate.parse(s.take(10))) }.getOrDefault(s)
    }

    fun simNao(b: Boolean) = if (b) "Sim" else "Não"

    /** Texto amigável do resultado ("liberado", "ja_efetivado", ou outro código com "_"). */
    fun resultado(r: String): String = when (r) {
        "liberado" -> "Liberado"
        "ja_efetivado" -> "Já estava liberado"
        "" -> "—"
        else -> r.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /** "NF 123" / "NFs 199, 200, 201" / null se a lista veio vazia. */
    fun nfs(lista: List<Long>): String? = when (lista.size) {
        0 -> null
        1 -> "NF ${lista[0]}"
        else -> "NFs ${lista.joinToString(", ")}"
    }
}
