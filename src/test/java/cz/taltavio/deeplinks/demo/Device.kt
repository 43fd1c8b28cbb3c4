/*
 * Shapes the system around MainActivity through Robolectric's shadows of the one test application.
 * installBrowser registers an activity for http and https VIEW links, so a hand-off to a browser
 * can resolve; tests that expect a browser call it before they launch. link and launch build the
 * intents and the activity runs. settle drains Compose and the main looper between tests.
 * startedActivities empties the record of intents the app fired, so each read returns only what
 * came after the previous one.
 */
package cz.taltavio.deeplinks.demo

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The phone around the app, for the tests and the launcher: the system and its other apps. */
internal object Device {
    /** The one browser app installed, which is also the default. */
    const val BROWSER = "org.example.browser"

    fun installBrowser() {
        val browser = ComponentName(BROWSER, "$BROWSER.BrowserActivity")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(browser)
        // DEFAULT and BROWSABLE match what an implicit VIEW intent for a web link carries, so only
        // http and https links resolve to this activity.
        packageManager.addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            },
        )
    }

    /** A link as the system delivers it. */
    fun link(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)

    /** Starts MainActivity as the launcher or a link does, up to resumed. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Runs the UI's pending work and the frames that fall due within a second. Compose's dispatcher
     * outlives a test, and work of it left pending at the end stalls Compose in the next test.
     */
    fun settle(compose: ComposeTestRule) {
        // waitForIdle lets Compose finish recomposing first; idleFor then moves the main looper's
        // clock forward a second and runs the posted and delayed work that falls due.
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The activities that the app started since the last call: what other apps would open. */
    fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
}
