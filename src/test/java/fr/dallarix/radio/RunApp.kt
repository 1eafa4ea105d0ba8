/*
 * Waits until today's cards show a status, or until the load error appears, and only then reads
 * the screen. It collects the screen's texts by walking the unmerged semantics tree depth-first
 * and prints them. Finally it draws the window's decor view into a bitmap and saves it as a PNG
 * file. The compose rule starts the activity only when the test runs, so the grid URL set during
 * field initialisation is already in place.
 */
package fr.dallarix.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import fr.dallarix.radio.stubs.StationServer
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (README: `mvn test -Dtest=RunApp`): serves the grid from the
 * stand-in station server, launches MainActivity, prints the texts on screen and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    private val server = StationServer().also { System.setProperty("radio.grille.url", it.url) }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stopServer() = server.close()

    @Test fun start() {
        // The stand-in's grid has slots every day, so today's cards carry a status once it is loaded.
        compose.waitUntil(15_000) {
            // The error text is included so that a failed load also ends the wait, rather than
            // running into the 15 s timeout.
            listOf("EN CE MOMENT", "TERMINÉ", "À VENIR", "Impossible de charger la grille. Vérifiez votre connexion.")
                .any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        // Lists a node's own texts before those of its children, which keeps the printed lines in
        // tree order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))

        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread; NATIVE graphics mode makes the canvas render real pixels
        // at the 411x891 dp size set in the config.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
