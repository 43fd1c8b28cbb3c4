/*
 * Supplies the composable that the app's screens are drawn inside, passing its content to
 * MaterialTheme unchanged.
 */
package cz.taltavio.deeplinks.demo.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Material 3 theme, with the library's default colours and type. */
@Composable
fun DemoTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
