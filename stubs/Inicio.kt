/*
 * The start: runs the real app under Robolectric, the app's Android host here, against the ERP
 * server's stand-in (see Hospedeiro), prints the text of its first screen and saves it as
 * target/inicio.png. Run: mvn test -Dtest=Inicio
 */
package br.com.calvenex.caixa.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.calvenex.caixa.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inicio {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        app.waitForIdle()
        println("Servidor (stand-in): ${Hospedeiro.etica.url}")
        println(textos(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.joinToString("\n"))
        val png = File("target/inicio.png")
        png.outputStream().use { app.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela salva em ${png.absolutePath}")
    }

    companion object {
        /** The visible texts of a screen, in order. */
        fun textos(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                n.children.flatMap { textos(it) }
    }
}
