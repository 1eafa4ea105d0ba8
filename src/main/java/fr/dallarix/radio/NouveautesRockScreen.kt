/*
 * Shows one page of the station's site inside a WebView embedded in Compose, with a top bar to
 * reload it or switch to the live view. Three remembered states drive the screen. The WebView
 * client callbacks write loading and failed, which decide whether a spinner or an error overlay is
 * drawn. Reload is a counter used as a composition key, so raising it disposes the current WebView
 * and builds a new one that loads the page again. Main-frame navigations are filtered: the rock
 * page stays in the view, the site's player page calls onDirect, and anything else goes to
 * openBrowser.
 */
package fr.dallarix.radio

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Loaded by every new WebView and by the error overlay's browser button; shouldOverrideUrlLoading
 * compares against its scheme, host and path separately, so all of them must change together.
 */
private const val ROCK_PAGE = "https://station-site.example/nouveautes-rock.html"

/**
 * Script injecte dans la page pour masquer l'en-tete, le pied de page, les liens sociaux
 * et le bouton du player du site dans l'application.
 */
private val appPageScript = """(function() {
    if (!document.getElementById('spr-android-layout')) {
        var style = document.createElement('style');
        style.id = 'spr-android-layout';
        style.textContent = "header,footer,.socials,.tagline-bar,button[onclick*='openPlayer']{display:none!important;} body{padding-top:0!important;min-width:0!important;}";
        document.head.appendChild(style);
    }
})();"""

/**
 * Affiche la page des nouveautés rock du site dans une WebView. Les liens externes
 * s'ouvrent dans le navigateur natif; le lien vers le player bascule vers le direct.
 */
@Composable
fun NouveautesRockScreen(onDirect: () -> Unit) {
    val context = LocalContext.current
    // Starts true so the spinner shows before the first onPageStarted callback arrives.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Only its changes matter, not its value: each increment from either reload button re-keys the
    // WebView below.
    var reload by remember { mutableStateOf(0) }

    Column(Modifier.fillMaxSize().background(SiteBackground), verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // Only bumps the key; the new WebView's onPageStarted then clears failed and sets
            // loading.
            TextButton(onClick = { reload++ }) { Text("Recharger") }
            TextButton(onClick = onDirect) { Text("Direct / Programme") }
        }

        // Both overlays below are drawn after the WebView in this Box, so they sit on top of it.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Changer la cle recree la WebView et recharge la page
            key(reload) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { webView ->
                        webView.stopLoading()
                        webView.webViewClient = WebViewClient()
                        webView.destroy()
                    },
                    factory = { viewContext ->
                        WebView(viewContext).apply {
                            // Same color as the error overlay, so no white flash shows before the
                            // page paints.
                            setBackgroundColor(0xFF0B141C.toInt())
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.mediaPlaybackRequiresUserGesture = true
                            webViewClient = object : WebViewClient() {
                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                    loading = true
                                    failed = false
                                }

                                // Injected as soon as content becomes visible, so hidden elements
                                // do not show briefly, and again on finish in case the page added
                                // them later.
                                override fun onPageCommitVisible(view: WebView?, url: String?) {
                                    view?.evaluateJavascript(appPageScript, null)
                                }

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    view?.evaluateJavascript(appPageScript, null)
                                    loading = false
                                }

                                // Only navigations go through here, not the initial loadUrl.
                                // Returning false lets the WebView load the URL; returning true
                                // cancels it after the link has been handed off.
                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                    // Subframe navigations, such as embedded players, are left to
                                    // the WebView.
                                    if (request?.isForMainFrame != true) return false
                                    val target = request.url
                                    val pagePath = target.path
                                    // A query string or fragment still matches, since only the
                                    // path is compared; the http form of the page fails the scheme
                                    // test and opens externally.
                                    if (target.scheme == "https" && target.host == "station-site.example" && pagePath == "/nouveautes-rock.html") return false
                                    // The scheme is not checked here, so both http and https
                                    // player links switch to the live view.
                                    if (pagePath == "/player.html" && target.host == "station-site.example") {
                                        onDirect()
                                    } else {
                                        openBrowser(context, target.toString())
                                    }
                                    return true
                                }

                                // Failures of images or scripts are ignored; only a failed main
                                // document shows the overlay.
                                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                    if (request?.isForMainFrame == true) {
                                        failed = true
                                        loading = false
                                    }
                                }

                                // A 404 or 500 on the main document is treated like a network
                                // failure.
                                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                                    if (request?.isForMainFrame == true) {
                                        failed = true
                                        loading = false
                                    }
                                }
                            }
                            loadUrl(ROCK_PAGE)
                        }
                    },
                )
            }

            // When both flags are set, the spinner is hidden so it does not draw over the error
            // message.
            if (loading && !failed) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }

            if (failed) {
                // Fills the Box with an opaque background, which hides the broken page underneath.
                Column(
                    Modifier.fillMaxSize().background(Color(0xFF0B141C)).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("Impossible de charger les nouveautés rock. Vérifiez votre connexion.")
                    Spacer(Modifier.height(16.dp))
                    // The flags are reset before the key changes, so the spinner shows at once
                    // instead of waiting for the new WebView's first callback.
                    Button(onClick = {
                        loading = true
                        failed = false
                        reload++
                    }) { Text("Réessayer") }
                    TextButton(onClick = {
                        openBrowser(context, ROCK_PAGE)
                    }) { Text("Ouvrir dans le navigateur") }
                }
            }
        }
    }
}

/**
 * Opens a link in an external app, so the user leaves the screen without the WebView navigating.
 */
fun openBrowser(context: Context, address: String) {
    val target = Uri.parse(address)
    // A relative address has a null scheme and is dropped here, as are tel: or intent: links. The
    // comparison is exact, so "HTTPS" is rejected too.
    if (target.scheme !in listOf("https", "http", "mailto")) return
    try {
        // ACTION_VIEW lets the system choose the handler, for example a browser for https or a
        // mail app for mailto.
        context.startActivity(Intent(Intent.ACTION_VIEW, target))
    } catch (_: ActivityNotFoundException) {
        // Aucun navigateur externe n'est disponible : le lien est ignore.
    }
}
