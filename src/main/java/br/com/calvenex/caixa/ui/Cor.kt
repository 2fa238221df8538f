/*
 * Holds one shared set of Compose colors as ARGB literals; every value starts with 0xFF, so each
 * color is fully opaque.
 */
package br.com.calvenex.caixa.ui

import androidx.compose.ui.graphics.Color

object Cor {
    val fundo = Color(0xFF0A0F1A)
    val superficie = Color(0xFF111A2B)
    val superficie2 = Color(0xFF16223A)
    val borda = Color(0xFF1E2A44)
    val verde = Color(0xFF34D399)
    val verdeEscuro = Color(0xFF0D3B2C)
    val ciano = Color(0xFF22D3EE)
    val ambar = Color(0xFFFBBF24)
    val erro = Color(0xFFF87171)
    val texto = Color(0xFFE5EEF9)
    val texto2 = Color(0xFF93A4C0)
    val cinza = Color(0xFF64748B)
}
