/*
 * Renders a full-screen, scrolling page for one DemoPage: a header tinted with the page's color,
 * then the page text, then either a card describing the email link that opened it or a note that
 * it was opened from home. PageScreen sets the layout, and OriginCard, OriginDetails and the row
 * helpers only read the LinkOrigin handed down to them. The only local state is the saveable
 * User-Agent toggle in OriginCard. LightStatusBarIcons ties a status-bar style to the screen's
 * time in composition, reaching the activity through findActivity.
 */
package cz.taltavio.deeplinks.demo.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.taltavio.deeplinks.demo.DemoPage
import cz.taltavio.deeplinks.demo.LinkOrigin

/**
 * Page screen: a colored hero header with a home button above a content area that describes
 * how the user reached the page.
 */
@Composable
fun PageScreen(page: DemoPage, origin: LinkOrigin?, onHome: () -> Unit) {
    // The header is a tinted block flush with the top of the window, so its icons must be light.
    // Force light status-bar icons while here.
    LightStatusBarIcons()

    // Only this outer column scrolls, so the tall emoji and long URLs stay reachable on small
    // screens. Insets are applied per section rather than here, so the header background can
    // extend to the very top of the window.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Colored hero, sitting directly under the status bar. The top inset pads content so it
        // stays visible below the system status bar.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(page.argb))
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(start = 8.dp, top = 4.dp, end = 16.dp, bottom = 28.dp),
        ) {
            // Navigation is left to the caller; the button only invokes onHome, and its label is
            // white to read on the tinted header.
            TextButton(onClick = onHome) { HomeButtonLabel() }
            Column(Modifier.padding(start = 8.dp, top = 8.dp)) {
                // The eyebrow label is built from page.n, so n = 3 shows "PAGE 3", drawn white at
                // 85% alpha over the page color.
                Text(
                    "PAGE ${page.n}",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 3.sp,
                )
                Text(page.emoji, fontSize = 72.sp, modifier = Modifier.padding(vertical = 8.dp))
                Text(page.title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = Color.White)
            }
        }

        // The navigation-bar inset is applied outside the 16dp padding, so the text clears the
        // gesture or button bar and then gets its own margin on top of that.
        Column(
            Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(page.blurb, style = MaterialTheme.typography.bodyLarge)

            // A null origin means the page was not reached through an email link, so no card is
            // shown, only the short note.
            if (origin != null) {
                OriginCard(origin)
            } else {
                Text(
                    "Opened from the app's home screen (not from an email link).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun OriginCard(origin: LinkOrigin) {
    // rememberSaveable keeps the expanded state across configuration changes such as rotation. It
    // starts collapsed, so the long User-Agent string is hidden until it is asked for.
    var showUserAgent by rememberSaveable { mutableStateOf(false) }

    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                buildAnnotatedString {
                    append("Opened in the ")
                    withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold)) { append("app") }
                    append(" from an email link")
                },
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "The app requested the tracking link itself (so the click was recorded as " +
                    "an app click) and showed the destination page without a browser.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Wrapping the details in a SelectionContainer lets the user select and copy the URLs
            // and parameter values.
            SelectionContainer { OriginDetails(origin) }

            HorizontalDivider()
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "User-Agent sent",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f).padding(top = 12.dp),
                )
                // Flipping showUserAgent recomposes the card, so the Show/Hide label and the
                // section below it change together.
                TextButton(onClick = { showUserAgent = !showUserAgent }) {
                    ToggleLabel(showUserAgent)
                }
            }
            // The User-Agent text is only composed while expanded; collapsing removes it from the
            // layout entirely.
            if (showUserAgent) {
                SelectionContainer { UserAgentDetails(origin) }
            }
        }
    }
}

@Composable
private fun HomeButtonLabel() {
    Text("Home", color = Color.White, fontWeight = FontWeight.Bold)
}

@Composable
private fun ToggleLabel(expanded: Boolean) {
    Text(if (expanded) "Hide" else "Show")
}

@Composable
private fun OriginDetails(origin: LinkOrigin) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Field("Tracking link", origin.trackingUrl, monospace = true)
        Field("Destination", origin.destinationUrl, monospace = true)
        // elapsedMs is shown with its unit, so 240 becomes "240 ms".
        Field("Time taken", "${origin.elapsedMs} ms")
        Field("Hops", origin.hops.toString())
        Text("sc_* parameters", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // With no sc_* parameters, an explanatory line takes the place of an empty list.
        if (origin.scParams.isEmpty()) {
            Text("The destination has no sc_* parameters.", style = MaterialTheme.typography.bodySmall)
        } else {
            // Each entry is destructured into its key and value and gets one ParamRow, in the
            // collection's iteration order.
            origin.scParams.forEach { (key, value) -> ParamRow(key, value) }
        }
    }
}

@Composable
private fun UserAgentDetails(origin: LinkOrigin) {
    Text(origin.userAgent, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable
internal fun Field(label: String, value: String, monospace: Boolean = false) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // For monospace values the explicit 12sp overrides the style's size. For other values the
        // fontSize passed equals bodyMedium's own size, so the result matches the style.
        Text(
            value,
            fontFamily = if (monospace) FontFamily.Monospace else null,
            fontSize = if (monospace) 12.sp else MaterialTheme.typography.bodyMedium.fontSize,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ParamRow(label: String, value: String) {
    Row {
        // A fixed 72dp key column lines up the values across rows. The value takes the remaining
        // width through weight(1f) and wraps there when it is long.
        Text(
            label,
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(72.dp),
        )
        Text(value, fontFamily = FontFamily.Monospace, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

// ---------------------------------------------------------------------------
// Status bar: the colored header flows under the status bar. For that to show legible (white)
// icons we force light icons from here and restore the default style when this screen leaves.
// ---------------------------------------------------------------------------

@Composable
private fun LightStatusBarIcons() {
    // The walk up the context chain can fail, for example in a host that is not a
    // ComponentActivity. In that case the function returns without touching the system bars.
    val activity = LocalContext.current.findActivity() as? ComponentActivity ?: return
    DisposableEffect(activity) {
        // SystemBarStyle.dark yields light icons, and the transparent scrim keeps the header color
        // visible behind the status bar.
        activity.enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        // onDispose runs when this screen leaves composition or the activity key changes. It calls
        // enableEdgeToEdge with its default arguments, so the next screen gets the standard icon
        // style again.
        onDispose { activity.enableEdgeToEdge() } // back to the default style
    }
}

// Unwraps context wrappers until an Activity is found.
private fun Context.findActivity(): Activity? {
    var context: Context = this
    // The loop stops at the first Activity in the chain. A context that is neither an Activity nor
    // a ContextWrapper has no base to unwrap, so the function returns null.
    while (context !is Activity) {
        if (context !is ContextWrapper) return null
        // baseContext steps one wrapper inward on each pass; nested wrappers take as many passes
        // as they are deep.
        context = context.baseContext
    }
    return context
}
