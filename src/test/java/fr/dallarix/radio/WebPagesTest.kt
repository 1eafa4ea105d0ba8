/*
 * Robolectric tests of the rock-news tab and the webcam tab, both built on WebViews. They find the
 * WebViews in the window's view tree and drive each WebViewClient by hand, calling page finished,
 * link loading and error callbacks with built requests. Shadows then show which URL was loaded and
 * which script was evaluated. The tests also check which ACTION_VIEW intent the app started. Every
 * click waits for idle, so recomposition has finished before the next check.
 */
package fr.dallarix.radio

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.dallarix.radio.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h2000dp")
class WebPagesTest {
    private val server = StationServer().also { System.setProperty("radio.grille.url", it.url) }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stopServer() = server.close()

    private val rockPage = "https://station-site.example/nouveautes-rock.html"

    /**
     * Searches the view tree depth-first from the decor view, collecting every WebView inside
     * nested groups.
     */
    private fun webViews(view: View = compose.activity.window.decorView): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * single() fails on zero or several WebViews, so each check also proves only one page is shown
     * at a time.
     */
    private fun webView() = webViews().single()

    /**
     * A hand-built main-frame request, since shouldOverrideUrlLoading and onReceivedError take a
     * request object instead of a plain URL.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * nextStartedActivity takes the next recorded intent, so each call consumes one, and null
     * means nothing was started.
     */
    private fun openedPage(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString

    private fun click(text: String) {
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.waitForIdle()
    }

    @Test fun rockTabLoadsThePageWithItsScriptAndRechargerBuildsANewWebView() {
        click("Nouveautés rock")
        val first = webView()
        assertEquals(rockPage, shadowOf(first).lastLoadedUrl)
        // Called by hand because the shadow WebView never finishes loading by itself; only then is
        // the layout script evaluated.
        first.webViewClient.onPageFinished(first, rockPage)
        assertTrue(shadowOf(first).lastEvaluatedJavascript.contains("spr-android-layout"))
        click("Recharger")
        // Recharger replaces the WebView with a new instance rather than reloading the old one.
        assertNotSame(first, webView())
        assertEquals(rockPage, shadowOf(webView()).lastLoadedUrl)
    }

    @Test fun rockPageLinksStayOpenTheBrowserOrSwitchToTheLiveTab() {
        click("Nouveautés rock")
        val view = webView()
        val client = view.webViewClient
        // false keeps the same page with a query inside the WebView; true hands the URL off
        // elsewhere.
        assertFalse(client.shouldOverrideUrlLoading(view, mainFrame("$rockPage?page=2")))
        assertTrue(client.shouldOverrideUrlLoading(view, mainFrame("https://groupe.example/album")))
        assertEquals("https://groupe.example/album", openedPage())
        assertTrue(client.shouldOverrideUrlLoading(view, mainFrame("intent://groupe.example")))
        assertNull(openedPage())
        // The player page switches the app to the live tab instead of opening it.
        assertTrue(client.shouldOverrideUrlLoading(view, mainFrame("https://station-site.example/player.html")))
        compose.waitForIdle()
        compose.onNodeWithText("Direct / Programme").assertIsSelected()
    }

    @Test fun rockPageErrorShowsThePanelWhoseButtonsReloadOrOpenTheBrowser() {
        click("Nouveautés rock")
        val view = webView()
        // A null error is enough to bring up the error panel.
        view.webViewClient.onReceivedError(view, mainFrame(rockPage), null)
        compose.waitForIdle()
        click("Ouvrir dans le navigateur")
        assertEquals(rockPage, openedPage())
        click("Réessayer")
        compose.onNodeWithText("Impossible de charger les nouveautés rock. Vérifiez votre connexion.").assertDoesNotExist()
        assertNotSame(view, webView())
        assertEquals(rockPage, shadowOf(webView()).lastLoadedUrl)
    }

    @Test fun webcamChipsFilterTheCards() {
        click("Webcams")
        // Six webcam cards, each with its own Afficher button; the Lac and Montagne filters each
        // keep three of them.
        compose.onAllNodesWithText("Afficher").assertCountEquals(6)
        click("Lac")
        compose.onAllNodesWithText("Afficher").assertCountEquals(3)
        compose.onNodeWithText("Plage d’Embrun").assertExists()
        click("Montagne")
        compose.onAllNodesWithText("Afficher").assertCountEquals(3)
        compose.onNodeWithText("Les Orres — Pousterle").assertExists()
    }

    @Test fun webcamViewLoadsRetriesAfterAnErrorAndCloses() {
        val url = "https://www.skaping.com/lac-serre-poncon/plage-embrun?embed=1"
        click("Webcams")
        click("Afficher")
        val view = webView()
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        view.webViewClient.onReceivedError(view, mainFrame(url), null)
        compose.waitForIdle()
        click("Ouvrir directement")
        // Opening directly drops the embed query from the loaded URL.
        assertEquals("https://www.skaping.com/lac-serre-poncon/plage-embrun", openedPage())
        click("Réessayer")
        compose.onNodeWithText("La webcam n’a pas pu être chargée.").assertDoesNotExist()
        assertNotSame(view, webView())
        assertEquals(url, shadowOf(webView()).lastLoadedUrl)
        click("Fermer la vue")
        // Closing the view removes its WebView from the tree.
        assertTrue(webViews().isEmpty())
    }

    @Test fun ouvrirAndThePhotoButtonsOpenTheirPages() {
        click("Webcams")
        click("Ouvrir")
        assertEquals("https://www.skaping.com/lac-serre-poncon/plage-embrun", openedPage())
        click("Voir la galerie communautaire")
        assertEquals("https://radio.example/webcams.html#galerie-grid", openedPage())
        click("Envoyer une photo")
        // Only the prefix is checked here; the rest of the URL is not asserted.
        assertTrue(openedPage()!!.startsWith("https://tally.so/embed/"))
    }
}
