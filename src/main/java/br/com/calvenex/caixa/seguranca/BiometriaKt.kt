@file:JvmName("BiometriaKt")

package br.com.calvenex.caixa.seguranca

import android.content.Context
import android.content.ContextWrapper

import androidx.fragment.app.FragmentActivity

/** Acha a Activity dona do contexto (os prompts de biometria precisam dela). */
fun Context.acharActivity(): FragmentActivity? {
    var c = this
    // Unwraps base contexts until an Activity appears. A non-wrapper context ends the search with
    // null.
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}
