package cz.taltavio.deeplinks.demo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cz.taltavio.deeplinks.demo.ui.DemoApp
import cz.taltavio.deeplinks.demo.ui.DemoTheme
import kotlinx.coroutines.launch

/**
 * The demo host activity.
 *
 * Deep-link pickup
 * ----------------
 *  - [onCreate]   — captures the launch [Intent];
 *  - [onNewIntent] — captures every later link delivered while the app runs.
 */
class MainActivity : ComponentActivity() {

    /**
     * Built lazily, so the provider first runs when setContent reads it, after super.onCreate.
     */
    private val viewModel: DemoViewModel by lazy { ViewModelProvider(this)[DemoViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw the content under the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            DemoTheme {
                DemoApp(viewModel = viewModel, onOpenLinkSettings = ::openLinkSettings)
            }
        }

        // Carries out the view model's effects while the Activity is at least STARTED and
        // reports back whether each one could be opened.
        lifecycleScope.launch {
            // Collection stops when the Activity drops below STARTED and restarts on the next
            // start, so no effect is launched while it is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.effects.collect { effect ->
                    val opened = when (effect) {
                        is Effect.OpenDestination -> Browser.openDestination(this@MainActivity, effect.url)
                        is Effect.OpenTrackingUrlInBrowser -> Browser.openInDefaultBrowser(this@MainActivity, effect.url)
                    }
                    // Reported for every effect, whether or not a handler could open it.
                    viewModel.onEffectDone(effect, opened)
                }
            }
        }

        // Only on a FRESH launch (`savedInstanceState == null`): when the Activity is
        // re-created it still holds the ORIGINAL launch intent, whose link was already
        // handled on the first start — handling it again would open it a second time.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest link, the one handleIntent marks below.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop. The UI counts as visible only between start and a real stop.
        viewModel.setUiVisible(true)
    }

    override fun onStop() {
        super.onStop()
        // A configuration change is not a real trip to the background, so visibility stays on then.
        if (!isChangingConfigurations) viewModel.setUiVisible(false)
    }

    override fun onResume() {
        super.onResume()
        // Re-read the system's domain-verification state every time the user comes back
        // to the app, e.g. right after returning from the system link settings screen.
        viewModel.setLinkState(DomainVerification.state(this, "deeplinks-click.hosting.example"))
    }

    /**
     * Forwards a freshly-delivered intent's link to the [DemoViewModel].
     *
     * Ignores anything that is not an `ACTION_VIEW` intent with data, launches from
     * history, and intents already marked with [MainActivity.EXTRA_HANDLED], so the
     * same link is not routed twice.
     */
    private fun handleIntent(intent: Intent?) {
        // A null intent also returns here. Past this line the intent is non-null.
        if (intent?.action != Intent.ACTION_VIEW) return
        // A relaunch from history or recents redelivers the ORIGINAL intent
        // (with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY set); its link was already handled.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        if (intent.getBooleanExtra(EXTRA_HANDLED, false)) return
        // A VIEW intent without data stops here, before it is marked, so nothing is recorded as
        // handled.
        val url = intent.dataString ?: return
        // Marks the intent itself before routing. A later pass over the same Intent object returns
        // at the check above.
        intent.putExtra(EXTRA_HANDLED, true)
        viewModel.openLink(url)
    }

    /**
     * Opens the system's link settings screen (via
     * [DomainVerification.linkSettingsIntent]). Silently ignores the case where no
     * activity can handle the intent rather than crashing the demo.
     */
    private fun openLinkSettings() {
        try {
            startActivity(DomainVerification.linkSettingsIntent(this))
        } catch (ignored: android.content.ActivityNotFoundException) {
            // No system screen available to handle the intent on this device.
        }
    }

    private companion object {
        // Marker extra set on a handled intent, see [handleIntent].
        const val EXTRA_HANDLED = "cz.taltavio.deeplinks.demo.HANDLED"
    }
}
