/*
 * Shows a filterable list of lake and mountain webcams, each as a card that can open its live view
 * in an embedded WebView, and ends with a card of links for sharing photos. WebcamsScreen keeps
 * the selected filter label and turns the fixed webcam list into cards. Each WebcamCard keeps its
 * own expanded, loading, failed and retry-count state, keyed on its address. The WebView callbacks
 * write into that state to switch between the spinner, the live page and an error panel with a
 * retry button.
 */
package fr.dallarix.radio

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The mountain flag alone decides which filter shows an entry. The url is used as the list key and
 * as the card's state key, so it must be unique across entries.
 */
data class LakeWebcam(val title: String, val detail: String, val url: String, val mountain: Boolean = false)

val SiteBackground = Brush.verticalGradient(listOf(Color(0xFF10212D), Color(0xFF0B141C), Color(0xFF070A0F)))

/**
 * Entries appear in this order. The first three leave mountain at its default false and the last
 * three set it true.
 */
private val webcams = listOf(
    LakeWebcam("Plage d’Embrun", "Lac de Serre-Ponçon", "https://www.skaping.com/lac-serre-poncon/plage-embrun?embed=1"),
    LakeWebcam("Le Sauze-du-Lac", "Lac de Serre-Ponçon", "https://www.skaping.com/lac-serre-poncon/le-sauze-du-lac?embed=1"),
    LakeWebcam("Baie Saint-Michel", "Chorges • Lac de Serre-Ponçon", "https://www.skaping.com/lac-serre-poncon/chorges?embed=1"),
    LakeWebcam("Les Orres — Pousterle", "2 530 m", "https://www.skaping.com/les-orres/pousterle?embed=1", true),
    LakeWebcam("Réallon — Chabrières", "2 150 m", "https://www.skaping.com/lac-serre-poncon/reallon/chabrieres?embed=1", true),
    LakeWebcam("Réallon — station", "Vue complémentaire", "https://app.webcam-hd.com/reallon/reallon_chabrieres", true)
)

@Composable
fun WebcamsScreen() {
    val context = LocalContext.current
    /**
     * Holds one of the chip labels. It is remembered without a key, so it resets to "Tout" only
     * when the screen leaves composition.
     */
    var selected by remember { mutableStateOf("Tout") }
    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box, so the gradient sits behind the scrolling list.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0B141C), Color(0xFF10212D), Color(0xFF070A0F)))))
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("WEBCAMS & PHOTOS", color = Color(0xFFE50914), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("Le lac en temps réel", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    Text("Du bord du lac aux sommets : les vues autour de Serre-Ponçon.", color = Color(0xFFCFCFCF))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // These labels must match the strings tested in the filter below. Any
                        // label other than "Tout" or "Montagne" falls through to the lake-only
                        // case, so "Lac" with mountain false keeps the first three entries.
                        listOf("Tout", "Lac", "Montagne").forEach { label ->
                            FilterChip(selected = selected == label, onClick = { selected = label }, label = { Text(label) })
                        }
                    }
                }
            }
            // "Tout" shows everything; otherwise keep only lake or only mountain webcams.
            val shown = webcams.filter { selected == "Tout" || (selected == "Montagne") == it.mountain }
            // Keying by url makes each card's remembered state follow its webcam when filtering
            // shifts positions. A LazyColumn rejects duplicate keys, so two entries with the same
            // url would fail here.
            items(shown, key = { it.url }) { WebcamCard(it.title, it.url, it.detail) }
            item {
                Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF14232F))) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Vos photos du lac", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text("Découvrez les photos des auditeurs et partagez votre plus belle photo du lac, de la montagne ou d’une sortie outdoor.", color = Color(0xFFCFCFCF))
                        // Both buttons hand a fixed address to openBrowser together with the
                        // composition's context.
                        OutlinedButton(onClick = { openBrowser(context, "https://radio.example/webcams.html#galerie-grid") }, modifier = Modifier.fillMaxWidth()) { Text("Voir la galerie communautaire") }
                        Button(onClick = { openBrowser(context, "https://tally.so/embed/YOUR_FORM_ID?alignLeft=1&hideTitle=1&transparentBackground=1&dynamicHeight=1") }, modifier = Modifier.fillMaxWidth()) { Text("Envoyer une photo") }
                    }
                }
            }
        }
    }
}

@Composable
fun WebcamCard(title: String, url: String, detail: String = "") {
    val context = LocalContext.current
    // Every flag is remembered with url as the key, so a card given a different address starts
    // over collapsed, loading and with a zero retry count.
    var expanded by remember(url) { mutableStateOf(false) }
    var loading by remember(url) { mutableStateOf(true) }
    var failed by remember(url) { mutableStateOf(false) }
    var attempt by remember(url) { mutableStateOf(0) }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF14232F)), border = BorderStroke(1.dp, Color.White.copy(alpha = .08f))) {
        Column {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(detail, color = Color(0xFFCFCFCF), fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Resetting loading and failed on every toggle means a card that failed
                    // earlier reopens with the spinner, not with the old error panel.
                    Button(onClick = { expanded = !expanded; loading = true; failed = false }) { Text(if (expanded) "Fermer la vue" else "Afficher") }
                    // substringBefore drops everything from the first '?'. For example, an address
                    // ending in ?embed=1 loses that suffix. The last entry has no '?', so it is
                    // passed whole.
                    TextButton(onClick = { openBrowser(context, url.substringBefore('?')) }) { Text("Ouvrir") }
                }
            }
            // Collapsing removes the WebView, which runs onRelease. Expanding again creates and
            // loads a new one, with the flags reset so it starts with the spinner.
            if (expanded) {
                Box(Modifier.fillMaxWidth().height(260.dp).background(Color(0xFF070A0F))) {
                    // A new attempt value recreates the WebView.
                    key(url, attempt) {
                        AndroidView(
                            modifier = Modifier.fillMaxSize(),
                            factory = { viewContext ->
                                WebView(viewContext).apply {
                                    // Script and DOM storage are switched on for the embedded
                                    // page. Wide viewport together with overview mode zooms the
                                    // page out to fit the 260 dp box width. Media still needs a
                                    // tap before it plays.
                                    settings.javaScriptEnabled = true
                                    settings.domStorageEnabled = true
                                    settings.loadsImagesAutomatically = true
                                    settings.useWideViewPort = true
                                    settings.loadWithOverviewMode = true
                                    settings.mediaPlaybackRequiresUserGesture = true
                                    webViewClient = object : WebViewClient() {
                                        // Only loading is cleared here. Failed is left as it is,
                                        // so an error reported earlier still shows its panel after
                                        // the page finishes.
                                        override fun onPageFinished(view: WebView?, url: String?) { loading = false }
                                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                            // A true or null isForMainFrame counts as a failure of
                                            // the whole view. Errors on subresources, which report
                                            // false, are ignored so one broken asset does not hide
                                            // the page.
                                            if (request?.isForMainFrame != false) { loading = false; failed = true }
                                        }
                                    }
                                    // The factory runs once per created view, and there is no
                                    // update block. The address is therefore loaded only when a
                                    // new WebView is built, not on recomposition.
                                    loadUrl(url)
                                }
                            },
                            onRelease = { view -> view.stopLoading(); view.webViewClient = WebViewClient(); view.destroy() }
                        )
                    }
                    // Placed after the AndroidView in the Box, so the spinner draws over the page.
                    // It hides once either the page finishes or a failure is set.
                    if (loading && !failed) CircularProgressIndicator(Modifier.align(Alignment.Center))
                    // Fills the whole box over the WebView, which stays underneath.
                    if (failed) Column(Modifier.fillMaxSize().background(Color(0xFF14232F)).padding(16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("La webcam n’a pas pu être chargée.")
                        // Bumping attempt changes the key above. The old WebView is released and a
                        // fresh one loads the address again, while the cleared flags bring back
                        // the spinner.
                        Button(onClick = { loading = true; failed = false; attempt++ }) { Text("Réessayer") }
                        TextButton(onClick = { openBrowser(context, url.substringBefore('?')) }) { Text("Ouvrir directement") }
                    }
                }
            }
        }
    }
}
