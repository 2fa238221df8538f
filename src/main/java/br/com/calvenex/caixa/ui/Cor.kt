package br.com.calvenex.caixa.ui

import androidx.compose.ui.graphics.Color

/**
 * Every value is ARGB with alpha 0xFF, so all these colors are fully opaque.
 */
object Cor {
    val Fundo = Color(0xFF0A0F1A)
    val Superficie = Color(0xFF111A2B)
    val Superficie2 = Color(0xFF16223A)
    val Borda = Color(0xFF1E2A44)
    val Verde = Color(0xFF34D399)
    val VerdeEscuro = Color(0xFF0D3B2C)
    val Ciano = Color(0xFF22D3EE)
    val Ambar = Color(0xFFFBBF24)
    val Erro = Color(0xFFF87171)
    val Texto = Color(0xFFE5EEF9)
    val Texto2 = Color(0xFF93A4C0)
    val Cinza = Color(0xFF64748B)
}
