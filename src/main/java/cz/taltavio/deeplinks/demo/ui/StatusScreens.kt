/*
 * Two full-screen Compose status views for opening a link: a spinner with the URL being resolved,
 * and an error view with one or two action buttons. Both inset by the safe-drawing area and then
 * pad 24dp. ErrorScreen handles sizing and scrolling and hands the message and callbacks unchanged
 * to ErrorContent, which decides the buttons only from whether onOpenInBrowser is null.
 */
package cz.taltavio.deeplinks.demo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ResolvingScreen(trackingUrl: String) {
    // Content is centered both ways and the column does not scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(24.dp))
        Text("Opening your link…", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The raw tracking URL is shown in small centered monospace under the title, wrapping onto
        // more lines when it is long.
        Text(
            trackingUrl,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * onOpenInBrowser defaults to null, so a caller that passes only message and onHome gets a single
 * home button.
 */
@Composable
fun ErrorScreen(
    message: String,
    onHome: () -> Unit,
    onOpenInBrowser: (() -> Unit)? = null
) {
    // BoxWithConstraints is used to read maxHeight after the insets are removed, which the inner
    // column uses as its minimum height.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // verticalScroll gives the content unbounded max height;
        // heightIn(min = parent's maxHeight) keeps the column filling at least
        // the screen height, so centering still works when content is short.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .fillMaxWidth()
                .heightIn(min = maxHeight)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The callbacks pass through untouched; ErrorScreen itself never invokes them.
            ErrorContent(message, onHome, onOpenInBrowser)
        }
    }
}

/**
 * The inner column centers only horizontally; vertical centering comes from the outer column in
 * ErrorScreen.
 */
@Composable
private fun ErrorContent(
    message: String,
    onHome: () -> Unit,
    onOpenInBrowser: (() -> Unit)?
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("⚠️", fontSize = 56.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            "Can't open this link",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        // Wrapping the message in SelectionContainer lets the user select and copy the error text.
        SelectionContainer {
            Text(
                message,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
        Spacer(Modifier.height(24.dp))
        // With a browser callback, "Open in browser" is the filled primary button and home becomes
        // outlined below it; with null, home is the only, filled button.
        if (onOpenInBrowser != null) {
            Button(onClick = onOpenInBrowser) { Text("Open in browser") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onHome) { Text("Back to home") }
        } else {
            Button(onClick = onHome) { Text("Back to home") }
        }
    }
}
