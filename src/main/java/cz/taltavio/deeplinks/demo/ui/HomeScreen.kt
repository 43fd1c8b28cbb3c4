/*
 * Draws the scrolling Home screen from the values it is given, and reports taps back through its
 * callbacks; the only state it keeps is the banner text. A message that arrives is copied into the
 * saveable banner and acknowledged at once, so the caller can clear it while the banner stays on
 * screen. Pages.ALL drives one tappable card per page. The App Links section shows its state and
 * button only when a link state is known, and the app and device facts close the list.
 */
package cz.taltavio.deeplinks.demo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.taltavio.deeplinks.demo.AppLinkState
import cz.taltavio.deeplinks.demo.DeviceInfo
import cz.taltavio.deeplinks.demo.Pages

/**
 * Home: the demo pages, the click host's App Links state and the app and device facts. A one-shot
 * [message] is kept as a banner while Home shows, and reported shown through [onMessageShown].
 */
@Composable
fun HomeScreen(
    deviceInfo: DeviceInfo,
    linkState: AppLinkState?,
    message: String?,
    onMessageShown: () -> Unit,
    onOpenPage: (Int) -> Unit,
    onOpenLinkSettings: () -> Unit,
) {
    // Saved with rememberSaveable, so the banner outlives recreation after onMessageShown has let
    // the caller drop message; it starts null, so nothing shows until a message arrives.
    var banner by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on message, so the effect reruns only when message changes. A change to null enters
    // the effect but leaves the last banner in place.
    LaunchedEffect(message) {
        if (message != null) {
            banner = message
            // Reported only after the banner holds the text, so a caller that clears message in
            // response does not clear the banner with it.
            onMessageShown()
        }
    }

    // verticalScroll lets the cards and the fields run past the screen edge; the insets padding
    // keeps the content out of the areas that system bars and cutouts cover.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Deeplink Demo", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        banner?.let {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
            ) {
                Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSecondaryContainer)
            }
        }

        Text("Pages", style = MaterialTheme.typography.titleMedium)
        // One card per entry in Pages.ALL, in list order, and a tap passes that page's n to
        // onOpenPage. Color(Int) reads page.argb as packed ARGB, so the alpha byte matters, and
        // the title is always white over that colour.
        Pages.ALL.forEach { page ->
            Card(
                Modifier.fillMaxWidth().clickable { onOpenPage(page.n) },
                colors = CardDefaults.cardColors(containerColor = Color(page.argb)),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(page.emoji, fontSize = 28.sp, modifier = Modifier.padding(end = 16.dp))
                    Text(page.title, color = Color.White, style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        Text("App Links", style = MaterialTheme.typography.titleMedium)
        // With a null link state, only the heading shows. The settings button appears only when
        // the state allows a change in settings.
        if (linkState != null) {
            Text("${deviceInfo.clickHost}: ${linkState.label}")
            if (linkState.canFixInSettings) {
                Button(onClick = onOpenLinkSettings) { Text("Open link settings") }
            }
        }

        Text("App and device", style = MaterialTheme.typography.titleMedium)
        // Version and build are joined as "1.0.0 (build 1)", the exact text that HomeJobsTest
        // looks for.
        Field("App version", "${deviceInfo.appVersion} (build ${deviceInfo.appBuild})")
        Field("Device", deviceInfo.device)
        Field("Android", deviceInfo.android)
        Field("Click host", deviceInfo.clickHost)
        Field("Shop host", deviceInfo.shopHost)
        Field("User-Agent", deviceInfo.userAgent, monospace = true)
    }
}
